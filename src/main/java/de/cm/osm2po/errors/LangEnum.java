package de.cm.osm2po.errors;

/**
 * The languages of the error messages.
 */
public enum LangEnum {

    EN("en"), DE("de");

    private final String code;

    private LangEnum(String code) {
        this.code = code;
    }

    /**
     * Returns the language of the given code, English if unknown or empty.
     */
    public static LangEnum findByCode(String code) {
        for (LangEnum lang : values()) {
            if (lang.code.equalsIgnoreCase(code)) {
                return lang;
            }
        }
        return EN;
    }
}
