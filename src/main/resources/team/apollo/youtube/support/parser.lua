-- Video page parser, loaded by LuaBackendVideoURLFinder: the chunk returns its version and
-- parse(vid), which returns the number of entries, a table from itag to URL and an error message.
require "io_ext"
require "re_ext"

local VERSION = "1.0.0"
local UNEXPECTED = "(unexpected)"

local function unescape(s)
  s = string.gsub(s, "%+", " ")
  return (string.gsub(s, "%%(%x%x)", function(h) return string.char(tonumber(h, 16)) end))
end

-- the URL-decoded value of name in a query string, or nil
local function field(query, name)
  local value = re_ext.re_search_by_group(query, "(?:^|&)" .. re_ext.re_escape(name) .. "=([^&]*)", 1)
  if value ~= nil then
    return unescape(value)
  end
  return nil
end

local function parse(vid)
  local urls, count = {}, 0
  local info = io_ext.fetch_url("http://www.youtube.com/get_video_info?video_id=" .. vid)
  if info == nil then
    return 0, urls, "reason=failed to fetch the video info" .. UNEXPECTED
  end
  if field(info, "status") == "fail" then
    return 0, urls, "reason=" .. (field(info, "reason") or "")
  end
  local map = field(info, "url_encoded_fmt_stream_map")
  if map == nil then
    return 0, urls, "reason=no stream map in the video info" .. UNEXPECTED
  end
  for entry in string.gmatch(map, "[^,]+") do
    local itag, url = field(entry, "itag"), field(entry, "url")
    if itag ~= nil and url ~= nil then
      urls[itag] = url
      count = count + 1
    end
  end
  return count, urls, ""
end

return VERSION, parse
