package ep;

import java.util.Properties;

import javax.mail.Session;
import javax.mail.Transport;

public class EmailSender {

    /**
     * Opens an SMTP connection to host:port, over SSL when useSSL is set, logs in when useAuth is
     * set, and closes it again; any failure is thrown.
     */
    public static void testSMTP(String host, int port, String user, String pass, boolean useAuth, boolean useSSL) throws Exception {
        String protocol = useSSL ? "smtps" : "smtp";
        Properties props = new Properties();
        props.setProperty("mail." + protocol + ".auth", String.valueOf(useAuth));
        props.setProperty("mail." + protocol + ".connectiontimeout", "10000");
        props.setProperty("mail." + protocol + ".timeout", "10000");
        Transport transport = Session.getInstance(props).getTransport(protocol);
        try {
            // With credentials given, JavaMail logs in even when auth is off, so none are given then.
            if (useAuth) {
                transport.connect(host, port, user, pass);
            } else {
                transport.connect(host, port, null, null);
            }
        } finally {
            transport.close();
        }
    }
}
