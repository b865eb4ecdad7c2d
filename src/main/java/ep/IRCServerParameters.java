/*
 * Adapts the values entered in the configuration dialog to the IServerParameters interface of the
 * irc-api library, wrapping the server name, port, password and SSL flag in an IRCServer.
 */
package ep;

import com.ircclouds.irc.api.IServerParameters;
import com.ircclouds.irc.api.domain.IRCServer;

import java.util.Arrays;
import java.util.List;

public class IRCServerParameters implements IServerParameters {

    private IRCServer server;
    private String nickName;
    private String realName;
    private String identity;

    public IRCServerParameters(String serverName, int serverPort, String password, Boolean isSSLServer, String nickName, String realName, String identity) {
        this.server = new IRCServer(serverName, serverPort, password, isSSLServer);
        this.nickName = nickName;
        this.realName = realName;
        this.identity = identity;
    }

    @Override
    public IRCServer getServer() {
        return this.server;
    }

    @Override
    public String getRealname() {
        return this.realName;
    }

    @Override
    public String getNickname() {
        return this.nickName;
    }

    @Override
    public String getIdent() {
        return this.identity;
    }

    @Override
    public List<String> getAlternativeNicknames() {
        String[] nickNames = new String[9];
        for (int i = 0; i < 9; i++) {
            nickNames[i] = this.nickName + (i + 2);
        }
        return Arrays.asList(nickNames);
    }
}
