/*
 * Registers a Lua library table named io_ext in the supplied environment, exposing fetch_url,
 * which returns a URL's contents as a Lua string; an IO failure while fetching returns nil
 * instead.
 */
import java.io.IOException;

import org.apache.log4j.Logger;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

import team.apollo.youtube.support.Util;

public class io_ext extends TwoArgFunction {

    private Logger logger = Logger.getLogger( this.getClass() );

    @Override
    public LuaValue call( final LuaValue modname, final LuaValue env ){

        final LuaValue ret = tableOf();
        ret.set( "fetch_url", new fetch_url() );
        env.set( "io_ext", ret );

        logger.debug( "io_ext for LUAJ inited." );
        return ret;
    }

    class fetch_url extends OneArgFunction {

        private Logger logger = Logger.getLogger( this.getClass() );

        @Override
        public LuaValue call( final LuaValue url ){
            // Arguments that can't be read as a string raise a Lua error here rather than
            // returning nil.
            String url_s = url.checkjstring();
            LuaValue data = null;
            try {
                logger.debug( "fetching url: " + url_s );
                data = valueOf( Util.fetchURLAsString( url_s ) );
            } catch (IOException e) {
                // The failure is logged and scripts receive nil, so callers must check the result.
                data = NIL;
                logger.warn( "fetcher failure.", e );
            }
            return data;
        }
    }
}
