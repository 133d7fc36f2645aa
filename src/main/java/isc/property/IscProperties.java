/*
 * Loads a properties file into props and returns its values trimmed. By default the file is
 * isc.properties in the directory that holds this class's code source. A missing or unreadable
 * file becomes a RuntimeException during construction.
 */
package isc.property;

import isc.util.CommonMethod;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Properties;

public class IscProperties {
	public Properties props = new Properties();

	/**
	 * Field initializers run before the constructor body, so this path is already set when the
	 * default constructor loads it.
	 */
	private String propFileName = getJarDir() + "isc.properties";

    public String getJarDir(){
        String jarDir="";
        try {
            jarDir = URLDecoder.decode(IscProperties.class.getProtectionDomain().getCodeSource().getLocation()
                    .getFile(),"UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        // Removing isc.jar turns a jar path into its folder, and a class-directory path passes
        // through unchanged. Decoding first undoes URL escapes such as %20 for spaces.
        return jarDir.replaceAll("isc.jar","");
    }

	public IscProperties() {
		this.props = loadProperty(propFileName);
	}

	public IscProperties(String fileName) {
		this.props = loadProperty(fileName);
	}

	public Properties loadProperty(String fileName) {
		Properties propsTmp = new Properties();

		try {
			FileInputStream is = new FileInputStream(fileName);
			try {
				propsTmp.load(is);
			} finally {
				// The finally block closes the stream even when load throws.
				is.close();
			}
			return propsTmp;
		} catch (IOException e) {

			throw new RuntimeException(e.toString());
		}
	}

	public String iscGetProperty(String key) {
		// Throws NullPointerException when the key is absent, because trim is called on the null
		// result.
		return props.getProperty(key).trim();
	}

	public String iscGetProperty(String key, String defaultValue) {
		// The default value is trimmed as well, so it must not be null.
		return props.getProperty(key, defaultValue).trim();
	}

	public static void main(String[] args) {
		IscProperties prop = new IscProperties();
		System.out.println(CommonMethod.nativeToUnicode(prop
				.iscGetProperty("getGroups", "1")));
	}
}
