// Stand-in for com.obdenix.kozhin_lib_k.KozhinsLibrary_k (the maker's library kozhin_lib_k): its local logging switches.
package com.obdenix.kozhin_lib_k;

public class KozhinsLibrary_k {
    public static final Config CONFIG = new Config();

    public static class Config {
        /** Host-settable: debug messages on. */
        public boolean isDebugLocal = false;
        /** Host-settable: info messages on. */
        public boolean isInfoLocal = true;
    }
}
