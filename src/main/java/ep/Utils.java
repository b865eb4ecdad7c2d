package ep;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The program's stored configuration, a properties file, and the encryption of the passwords
 * kept in it.
 */
public class Utils {

    private static final SecretKeySpec PASSWORD_KEY = new SecretKeySpec("TrainingManager!".getBytes(StandardCharsets.UTF_8), "AES");

    /**
     * The file named by the system property trainingmanager.config, else
     * .trainingmanager.properties in the user's home folder.
     */
    private static File getConfigurationFile() {
        String defaultPath = new File(System.getProperty("user.home"), ".trainingmanager.properties").getPath();
        return new File(System.getProperty("trainingmanager.config", defaultPath));
    }

    /**
     * Gives an empty configuration while no file has been saved yet.
     */
    public static Properties loadConfiguration() throws IOException {
        Properties props = new Properties();
        File file = getConfigurationFile();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }

    public static void saveConfiguration(Properties props) throws IOException {
        try (OutputStream out = new FileOutputStream(getConfigurationFile())) {
            props.store(out, "Training Manager configuration");
        }
    }

    /**
     * AES with the key above, as Base64 text.
     */
    public static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, PASSWORD_KEY);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The empty text, which the dialogs use for a missing password, decrypts to itself.
     */
    public static String decrypt(String text) throws Exception {
        if (text.isEmpty()) {
            return "";
        }
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, PASSWORD_KEY);
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }
}
