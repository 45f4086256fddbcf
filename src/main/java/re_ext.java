/**
 * Puts a Lua table named re_ext into the given environment and also returns it, exposing three
 * Java regex helpers. re_escape quotes a string so it matches literally. re_match_groups requires
 * the whole string to match; it returns a table keyed by group number from 0, the full match, or
 * nil when there is no match. re_search_by_group takes the first match anywhere and returns the
 * requested group, or nil if nothing matches. Non-string arguments raise Lua errors, and a bad
 * pattern or group index raises the Java exception.
 */
public class re_ext extends org.luaj.vm2.lib.TwoArgFunction {
    private org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(getClass());

    public re_ext() {  }

    public org.luaj.vm2.LuaValue call(org.luaj.vm2.LuaValue modname, org.luaj.vm2.LuaValue env) {
        org.luaj.vm2.LuaValue library = tableOf();
        library.set( "re_search_by_group", new re_search_by_group());
        library.set( "re_match_groups", new re_match_groups());
        library.set( "re_escape", new re_escape());
        env.set("re_ext", library);
        logger.debug("re_ext for LUAJ inited.");
        return library;
    }

    class re_escape extends org.luaj.vm2.lib.OneArgFunction {
        public re_escape () { }

        /** Quotes a string so that it is matched literally as a regular expression.
         *
         * @param arg the lua string to quote
         * @return the lua string value of the quoted pattern
         */
        @Override
        public org.luaj.vm2.LuaValue call(org.luaj.vm2.LuaValue arg) {
            String str = arg.checkjstring();
            return org.luaj.vm2.LuaValue.valueOf(java.util.regex.Pattern.quote(str));
        }
    }



    class re_match_groups extends org.luaj.vm2.lib.TwoArgFunction {
        public re_match_groups() {  }

        @Override
        public org.luaj.vm2.LuaValue call(org.luaj.vm2.LuaValue arg0, org.luaj.vm2.LuaValue arg1) {
            String search_in = arg0.checkjstring();
            String pattern_str = arg1.checkjstring();
            java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(pattern_str);
            java.util.regex.Matcher matcher = pattern.matcher(search_in);
            org.luaj.vm2.LuaValue result = org.luaj.vm2.LuaValue.NIL;
            if (matcher.matches()) {
                int count = matcher.groupCount();
                org.luaj.vm2.LuaValue[] groups = new org.luaj.vm2.LuaValue[ (count+1)*2];
                for(int idx = 0; idx <= count; ++idx) {
                    groups[idx*2] = org.luaj.vm2.LuaValue.valueOf(idx);
                    groups[(idx*2)+1] = org.luaj.vm2.lib.jse.CoerceJavaToLua.coerce(matcher.group(idx));
                }
                result = org.luaj.vm2.LuaValue.tableOf(groups);
            }
            return result;
        }
    }

    class re_search_by_group extends org.luaj.vm2.lib.ThreeArgFunction {
        public re_search_by_group() { }

        @Override
        public org.luaj.vm2.LuaValue call(org.luaj.vm2.LuaValue arg0, org.luaj.vm2.LuaValue arg1, org.luaj.vm2.LuaValue arg2) {
            String search_in = arg0.checkjstring();
            String pattern_str = arg1.checkjstring();
            int idx = arg2.checkint();

            java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(pattern_str);
            java.util.regex.Matcher matcher = pattern.matcher(search_in);

            org.luaj.vm2.LuaValue result = org.luaj.vm2.LuaValue.NIL;
            if (matcher.find()) {
                result = org.luaj.vm2.lib.jse.CoerceJavaToLua.coerce( matcher.group(idx) );
            }
            return result;
        }
    }
}
