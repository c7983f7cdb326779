package de.cm.osm2po.misc;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Based on a java.util.Properties instance this class provides
 * also convenient property substitution functionality.
 *
 * References of the form <code>@[key]</code> are replaced by the value of
 * the referenced property. If the substituted result starts with
 * <code>@</code>, the rest is taken as the key of another property whose
 * value is returned instead.
 */
public class Props extends Properties implements Iterable<String> {

    private static final long serialVersionUID = -6408649888081906013L;

    private final static String LEADING  = "@[";
    private final static String TRAILING = "]";
    private final static String DELEGATE = "@";
    private final static int DELEGATE_LEN = DELEGATE.length();
    
    private final static int LEADING_LEN = LEADING.length();
    private final static int TRAILING_LEN = TRAILING.length();

    /**
     * When false, text loaded from a file is returned as is. When true, it goes through the same
     * @[...] substitution as any other value.
     */
    private boolean substituteFile = false;

    public Props() {
    }

    public Props(Properties defaults) {
        super(defaults);
    }

    public Props(boolean substitudeFile) {
        substituteFile = substitudeFile;
    }

    /**
     * Returns the value for the given property key <b>without</b> property
     * resolution.
     *
     * @param key
     *            property key
     * @return The value string for the given fully qualified property key.
     *         Returns null if not found.
     */
    public String getRawProperty(String key) {
        return super.getProperty(key);
    }

    /**
     * Substitue a property.
     *
     * Lookup order: own properties, system properties, environment
     * variables and finally, if the key looks like a path, the file content.
     */
    @Override
    public String getProperty(String key) {
        String val = getRawProperty(key);

        if (null == val) {
            val = System.getProperty(key);

            if (null == val) {
                // Properties.getProperty yields null for values that are not Strings, and put
                // accepts such values. get picks them up so they resolve through toString().
                Object o = get(key);
                if (o != null) {
                    val = o.toString();
                }

                if (null == val) {
                    val = System.getenv(key);
                }

                if (null == val) {
                	// Only keys containing '/' or the platform separator are tried as file paths,
                	// so ordinary keys never touch the file system.
                	if(containsPathSeparator(key)) {
                      val = loadFileIntoString(key);
                	}
                    if (null == val) {
                        return null;
                    } else if (!substituteFile) {
                        return val;
                    }
                }
            }
        }

        String s = "";
        int x0 = 0;
        int x1 = val.indexOf(LEADING, x0);

        // A value without any "@[" is returned unchanged. So the "@" delegation below applies only
        // to values that contain at least one reference.
        if (x1 == -1) {
            return val;
        }

        do {
            s += val.substring(x0, x1);
            x0 = x1+LEADING_LEN;
            x1 = val.indexOf(TRAILING, x0);

            if (-1 == x1) {
                throw new IllegalArgumentException("Invalid syntax "
                    + "'" + val + "'"
                    + " for Property " + "'"+key + "'"
                    + ". '" + TRAILING + "' missing!");
            }

            String k = val.substring(x0, x1);
            // Referenced keys go through the same full lookup, so nested references, system
            // properties, environment variables and files all resolve.
            String v = getProperty(k);

            // An unresolvable reference fails instead of being left in the text.
            if (null == v) {
                throw new IllegalArgumentException("Property '" + k + "' not found or declared");
            }

            s += v;
            x0 = x1+TRAILING_LEN;
            x1 = val.indexOf(LEADING, x0);
        } while (x1 != -1);

        s += val.substring(x0);

        // Example: x = "@@[a]" and a = "b" give "@b", so x returns the value of b, or null if b is
        // absent.
        if(s.startsWith(DELEGATE)) {
        	s = getProperty(s.substring(DELEGATE_LEN));
        }
        
        return s;
    }

    /**
     * Loads a file into a byte array. Returns the String representation of the
     * bytes.
     *
     * @param filePath Path to file to be loaded.
     * @return Whole bytes of file as a String. Returns null in case of any
     *         error.
     */
    private String loadFileIntoString(String filePath) {
        if (null == filePath) {
            return null;
        }
        try {
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                // Bytes are decoded with the platform default charset. Any failure yields null,
                // which makes the key count as missing.
                return new String(Utils.loadFileIntoByteArray(file));
            }
        } catch (Exception ignore) {
        }

        return null;
    }

    @Override
    public synchronized Object put(Object key, Object value) {

        // Only String keys are allowed, so every key can be iterated and looked up as a String. A
        // null key fails with NullPointerException while the message is built.
        if (!(key instanceof String)) {
            throw new IllegalArgumentException("key Object "
                    + "'" + key.toString() + "'"
                    + " must be instanceof String");
        }

        return super.put(key, value);
    }

    @Override
    public Iterator<String> iterator() {
        return new Iterator<String>() {
            // Enumerates own keys only, not those of the defaults passed to the constructor.
            private Enumeration<Object> keys = keys();

            public boolean hasNext() {
                return keys.hasMoreElements();
            }

            public String next() {
                return keys.nextElement().toString();
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Test if the given string contains any path separator char
     *
     * @param path
     *            Path that should be tested
     * @return true if path argument contains any path separator char
     */
    private boolean containsPathSeparator(String path) {

        if (null == path) {
            return false;
        }

        final int len = path.length();

        for (int i = 0; i < len; i++) {
            final char c = path.charAt(i);

            // '/' counts on every platform, in addition to File.separatorChar.
            if (File.separatorChar == c || '/' == c) {
                return true;
            }
        }

        return false;
    }

    @SuppressWarnings("boxing")
    @Override
    public synchronized String toString() {
        // Cuts very long values.
        final int MAX_VALUE_LEN = 70;

        List<String> lines = new ArrayList<String>(this.size());
        int len = 0;

        for (String k : this) {
            String v = null;

            try {
                // Values are shown after substitution. A failing substitution is rendered inline
                // so the dump still completes.
                v = this.getProperty(k);
            } catch (Throwable t) {
                v = "ERROR[" + t.getMessage() + "]";
            }

            if (v != null) {
                // Line breaks are flattened so each property stays on one output line.
                v = v.replaceAll("\n", " ");
                v = v.replaceAll("\r", " ");

                if (v.length() > MAX_VALUE_LEN) {
                    v = v.substring(0, MAX_VALUE_LEN) + "...";
                }
            }

            String line = k + "=" + v;
            len += line.length();

            lines.add(line);
        }

        // Leaves a few spare chars per line. Sorting makes the output order independent of hash
        // order.
        StringBuffer sb = new StringBuffer(len + lines.size() * 3);
        Collections.sort(lines);

        boolean isNotFirstLine = false;

        for (String line : lines) {
            if (isNotFirstLine) {
                sb.append('\n');
            } else {
                isNotFirstLine = true;
            }

            sb.append(line);
        }

        return sb.toString();
    }
}
