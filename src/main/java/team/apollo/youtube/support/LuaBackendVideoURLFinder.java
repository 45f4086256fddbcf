/*
 * Finds video URLs by running a Lua parser script through LuaJ. loadScript gets the script text
 * from its in-memory copy, a readable local file, or the "parser.lua" class path resource, in that
 * order, and runs it in fresh Lua globals. The chunk returns a version string and a parse
 * function. _findVideoURLs calls that function with the video id and turns the returned table of
 * tag-to-URL pairs into VideoURL objects. doRemoteUpgrade downloads a replacement script for the
 * version from the last load, keeps it in memory and writes it to the local file so later loads
 * use it.
 */
package team.apollo.youtube.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaBackendVideoURLFinder implements VideoURLFinder {

  /**
   * The current moduleVersion is appended to this value to form the upgrade request.
   */
  public static final String          REMOTE_UPDATE_URL = "http://parser-updates.example:11080/lua-ext-parser.ytb?v=";

  private Logger                      logger = Logger.getLogger(getClass());
  private File                        scriptLocalFile;
  private String                      scriptLocalText;
  private boolean                     supportRemoteUpgrade = true;
  /**
   * Holds "0.0.0" until loadScript has run a chunk, and is then the chunk's first return value.
   */
  private String                      moduleVersion = "0.0.0";
  private final String                luaChunkName = "parser.lua";

  public void setSupportRemoteUpgrade(boolean supportRemoteUpgrade) {
    this.supportRemoteUpgrade = supportRemoteUpgrade;
  }

  public File getScriptLocalFile() {
    return scriptLocalFile;
  }

  public void setScriptLocalFile(File scriptLocalFile) {
    this.scriptLocalFile = scriptLocalFile;
  }

  public String getScriptLocalText() {
    return scriptLocalText;
  }

  public void setScriptLocalText(String scriptLocalText) {
    this.scriptLocalText = scriptLocalText;
  }

  /**
   * Wrapping every other exception with ERROR_MSG_SUFFIX makes shouldCheckUpgradeOnException
   * return true for it, so Lua errors and load failures can trigger an upgrade.
   */
  @Override
  public List<VideoURL> findVideoURLs(String vid) throws VideoURLNotAvailableException {
    try {
      return _findVideoURLs(vid);
    }
    catch(VideoURLNotAvailableException e) {
      throw e;
    }
    catch(Exception e) {
      throw new VideoURLNotAvailableException("reason=" + e.getMessage() + VideoURLNotAvailableException.ERROR_MSG_SUFFIX);
    }
  }

  /**
   * The next loadScript then reads the local file or class path resource again, which picks up a
   * script saved by doRemoteUpgrade.
   */
  public void resetScript() {
    scriptLocalText = null;
  }

  /**
   * The text is read only while no copy is held, but the chunk is run again on each call in new
   * globals, so no Lua state carries over between lookups.
   */
  public Varargs loadScript() throws VideoURLNotAvailableException {
    if(scriptLocalText == null) {
      try {
        if(scriptLocalFile != null && scriptLocalFile.exists() && scriptLocalFile.canRead()) {
          logger.debug("using local script file: " + scriptLocalFile);
          try (FileInputStream in = new FileInputStream(scriptLocalFile)) {
            scriptLocalText = IOUtils.toString(in);
          }
        }
        else {
          logger.debug("using class path resource: " + luaChunkName);
          // The resource name is resolved relative to this class's package; a missing resource
          // ends in the catch below.
          scriptLocalText = IOUtils.toString(this.getClass().getResourceAsStream(luaChunkName));
        }
      }
      catch(Exception e) {
        throw new VideoURLNotAvailableException("reason=Failed to load video parser" + VideoURLNotAvailableException.ERROR_MSG_SUFFIX);
      }
    }
    
    Globals luaGlobals = JsePlatform.standardGlobals();

    long start = System.currentTimeMillis();
    LuaValue luaScript = luaGlobals.load(scriptLocalText, luaChunkName);
    logger.debug("loaded script context: " + luaScript);
    logger.debug("script object type: " + luaScript.typename());

    Varargs chunkResult = luaScript.invoke();
    moduleVersion = chunkResult.tojstring(1);
    logger.debug("script version: " + moduleVersion);
    logger.debug("time spent(ms): " +  (System.currentTimeMillis() - start));
    
    return chunkResult;
  }

  /**
   * The parse function's results are read by position: 1 is an entry count that is only logged, 2
   * is the tag-to-URL table and 3 is an error message.
   */
  public List<VideoURL> _findVideoURLs(String vid) throws VideoURLNotAvailableException {
    Varargs response = loadScript();
    LuaValue parseFunc = response.arg(2);
    
    response = parseFunc.invoke(LuaValue.valueOf(vid));
    
    int numOfEntries = response.toint(1);
    LuaValue table = response.arg(2);
    String errMsg = response.tojstring(3);

    logger.debug("===== result form LUA parser function =====");
    logger.debug("number of entries: " + numOfEntries);
    logger.debug("lua table object: " + table);
    logger.debug("error message: " + errMsg);

    List<VideoURL> result = new ArrayList<VideoURL>();
    LuaValue key = LuaValue.NIL;
    while (true) {
      LuaValue value;
      // next(NIL) returns the first pair, and each later call continues from the previous key
      // until it returns a nil key.
      Varargs next = table.next(key);
      if ((key = next.arg1()).isnil())
          break;
      value = next.arg(2);
      
      VideoURL videoURL = new VideoURL();
      videoURL.resTag = key.checkjstring();
      videoURL.url = value.checkjstring();
      videoURL.decodedAt = new Date();
      
      logger.debug("found video url: "+videoURL.resTag + " => " + videoURL.url);
      result.add(videoURL);
    }
    logger.debug("actual entries found: " + result.size());
    // An error message from the script is thrown without the suffix, so by itself it does not lead
    // to an upgrade. The fallback "unknown error" message does carry the suffix.
    if(result.isEmpty()) {
      if(errMsg == null || errMsg.trim().length() == 0) {
        throw new VideoURLNotAvailableException("reason=Video is not available, unknown error" + VideoURLNotAvailableException.ERROR_MSG_SUFFIX);
      }
      else {
        throw new VideoURLNotAvailableException(errMsg);
      }
    }
    
    return result;
  }

  @Override
  public boolean canRemoteUpgrade() {
    return supportRemoteUpgrade;
  }

  @Override
  public void doRemoteUpgrade() {
    // If the fetch fails, newScript stays empty and nothing changes.
    String upgradeURL = REMOTE_UPDATE_URL + moduleVersion;
    String newScript = "";
    try {
      newScript = Util.fetchURLAsString(upgradeURL);
    }
    catch (IOException e) {
      logger.debug("failed to update script.", e);
    }
    if(newScript != null && newScript.trim().length() != 0) {
      scriptLocalText = newScript;
      if(scriptLocalFile != null) {
        // Opening with append false overwrites the file. If saving fails, the new text is still
        // used from memory.
        try (OutputStream os = new FileOutputStream(scriptLocalFile,  false)) {
          IOUtils.write(scriptLocalText, os);
        }
        catch(Exception e) {
          logger.warn("failed to save new script.", e);
        }
      }
    }
  }

  @Override
  public boolean shouldCheckUpgradeOnException(Exception e) {
    return e != null && e.getMessage() != null && e.getMessage().indexOf(VideoURLNotAvailableException.ERROR_MSG_SUFFIX) > 0;
  }

  @Override
  public String moduleVersion() {
    return moduleVersion;
  }
}
