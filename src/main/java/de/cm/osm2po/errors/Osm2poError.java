package de.cm.osm2po.errors;

/**
 * Unchecked error with a number and a message in several languages.
 */
public class Osm2poError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Osm2poErrorEnum errorEnum;
    private final Object[] args;

    public Osm2poError(Osm2poErrorEnum errorEnum, Object... args) {
        this.errorEnum = errorEnum;
        this.args = args;
    }

    /**
     * An Osm2poError keeps its enum and args, any other throwable becomes
     * the internal error 900 with the throwable as its cause.
     */
    public Osm2poError(Throwable t) {
        super(t instanceof Osm2poError ? t.getCause() : t);
        if (t instanceof Osm2poError) {
            this.errorEnum = ((Osm2poError) t).errorEnum;
            this.args = ((Osm2poError) t).args;
        } else {
            this.errorEnum = Osm2poErrorEnum.ERR_INTERNAL;
            this.args = new Object[] {t};
        }
    }

    public int getNumber() {
        return errorEnum.getNumber();
    }

    @Override
    public String getMessage() {
        return getLocalizedMessage(null);
    }

    public String getLocalizedMessage(LangEnum lang) {
        return String.format(errorEnum.getMessage(lang), args);
    }
}
