/*
 * Shared constants for the dravibex code: download results, content and ad events, menu states,
 * alignments, ad types, and the engine files that are expected to exist. ContentsEvent and the
 * other string-backed enums map each constant to the string returned by getValue. EngineFile also
 * provides lookups by file name.
 */
package kr.co.dravibex;

public final class DravibexConstans {

    public enum DownloadStatus {
        SUCCESS,
        ERROR,
        EXIST_FILE,
        DOWNLOADING
    }

    /**
     * The string values are reused across groups (for example "1" for LOADING_REQUEST, ERROR_DLL_1
     * and GYRO_START), so a value alone does not identify a constant.
     */
    public enum ContentsEvent {

        LOADING_REQUEST("1"),
        LOADING_COMPLETE("2"),
        PLAY_REQUEST("3"),
        PLAY_COMPLETE("4"),
        REPLAY("5"),


        FORCE_CLOSE_NO_ENGINE("6"),
        FORCE_CLOSE_CONTENTS_ERROR("7"),


        CONTENTS_CLOSE("8"),
        FORCE_CLOSE_ENGINE_ERROR("9"),
        CONTENTS_EXPAND_START("10"),
        CONTENTS_EXPAND_COMPLETE("11"),

        //gaping
        CONTENTS_ACTION(""),
        CLOSE_BUTTON("0"),


        //RRA Engine Error
        ERROR_DLL_1("1"),
        ERROR_DLL_2("2"),
        ERROR_DLL_3("3"),
        ERROR_DLL_4("4"),
        ERROR_DLL_9("9"),
        ERROR_UNSUPPORTED_OPENGL("20"),

        //렌더 뷰
        GYRO_START("1"),
        GYRO_STOP("2"),
        MIC_START("3"),
        MIC_STOP("4"),

        GYRO_ERROR("5"),
        MIC_ERROR("6"),
        VR_START("7"),
        VR_STOP("8"),
        VR_ERROR("9");

        private String value;
        private int code;

        ContentsEvent(String value) {
            this.value = value;
        }

        public int getCode() {
            return code;
        }

        public String getValue() {
            return value;
        }

        /**
         * Enum constants are singletons, so this changes the value seen by every user of that
         * constant for the rest of the process.
         */
        public void setValue(String value) {
            this.value = value;
        }
    }

    public enum AdEvent {
        CLICKED,
        CLOSED,
        CLEARED,
        FORCED_CLOSE
    }

    public enum AdStatus {
        STARTED,
        FINISHED,
        TERMINATED
    }

    public enum MenuState {
        ALL,
        CLOSE_ONLY,
        CLOSE_EXCEPT,
        DISABLE
    }

    public enum VRAlign {
        /**
         * DEFAULT and BOTTOM_RIGHT share "BR", so they produce the same value.
         */
        DEFAULT("BR"),
        TOP_LEFT("TL"),
        TOP_CENTER("TC"),
        TOP_RIGHT("TR"),
        MIDDLE_LEFT("ML"),
        MIDDLE_CENTER("MC"),
        MIDDLE_RIGHT("MR"),
        BOTTOM_LEFT("BL"),
        BOTTOM_CENTER("BC"),
        BOTTOM_RIGHT("BR");

        private String value;
        VRAlign(String value){
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum DravibexType {
        FLOATING("ICON"),
        BANNER("BANNER"),
        /**
         * INTERSTITIAL, INTRO, HOME_SECTION, LOADING and INTERSTITIAL_OLD all map to "FULL".
         */
        INTERSTITIAL("FULL"),
        INTRO("FULL"),
        HOME_SECTION("FULL"),
        VIRTUAL("VIRTUAL"),
        LOADING("FULL"),
        INTERSTITIAL_OLD("FULL");
        private String value;

        DravibexType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum FloatingAlign {
        LEFT,
        RIGHT
    }

    public enum EngineFile {
        /**
         * Each constant pairs an engine file name with its size, and getFileSize and isContains
         * search these names.
         */
        SO_1127_32("libtridadrra1127.so", 3105660),
        SO_1127_64("libtridadrra1127_64.so", 5776040),
        LUA_COMMON("_TriDCommon.lua", 357013),
        LUA_DYNAMIC("_TriDDynamicData.lua", 2201),
        LUA_STARTUP("_TriDStartup.lua", 555),
        LUA_JSON("json.lua", 18296);

        private final String name;
        private final long size;

        EngineFile(String name, long size){
            this.name = name;
            this.size = size;
        }

        public String getName() {
            return name;
        }

        public long getSize(){ return this.size; }

        /*
        파일명으로부터 파일 크기를 얻어온다
         */
        public static long getFileSize(String name){
            // Unknown names, including null (equals(null) is false), return 0; matching is exact
            // and case-sensitive.
            long size = 0;
            for(EngineFile file : EngineFile.values()){
                if(file.getName().equals(name)){
                    size = file.getSize();
                }
            }
            return size;
        }

        /*
        파일명이 존재하는지 체크
         */
        public static boolean isContains(String name) {
            // Stops at the first exact, case-sensitive name match; null or unknown names give
            // false.
            boolean isContains = false;
            for (EngineFile file : values()) {
                if (file.getName().equals(name)) {
                    isContains = true;
                    break;
                }
            }
            return isContains;
        }

    }
}
