package ep;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.ircclouds.irc.api.ApiException;
import com.ircclouds.irc.api.Callback;
import com.ircclouds.irc.api.IRCApiImpl;
import com.ircclouds.irc.api.domain.IRCChannel;
import com.ircclouds.irc.api.state.IIRCState;

/**
 * One IRC connection over irc-api: connect() joins the initial channel and waits for the
 * server's answers, keeping any failure for getConnectError().
 */
public class IRCClient {

    private static final int CONNECT_TIMEOUT_SECONDS = 15;

    private IRCServerParameters serverParameters;
    private String initialChannelName;
    private IRCApiImpl ircApi;
    private volatile Exception connectError;

    public void setServerParameters(IRCServerParameters serverParameters) {
        this.serverParameters = serverParameters;
    }

    public void setInitialChannelName(String initialChannelName) {
        this.initialChannelName = initialChannelName;
    }

    /**
     * Returns once the server has answered the connection and the join, or the attempt has
     * failed or timed out.
     */
    public void connect() throws InterruptedException {
        connectError = null;
        final CountDownLatch answered = new CountDownLatch(1);
        final Callback<IRCChannel> joinCallback = new Callback<IRCChannel>() {
            @Override
            public void onSuccess(IRCChannel channel) {
                answered.countDown();
            }

            @Override
            public void onFailure(Exception e) {
                connectError = e;
                answered.countDown();
            }
        };
        ircApi = new IRCApiImpl(true);
        ircApi.connect(serverParameters, new Callback<IIRCState>() {
            @Override
            public void onSuccess(IIRCState state) {
                ircApi.joinChannel(initialChannelName, joinCallback);
            }

            @Override
            public void onFailure(Exception e) {
                connectError = e;
                answered.countDown();
            }
        });
        if (!answered.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            connectError = new Exception("No answer from " + serverParameters.getServer().getHostname() + " in " + CONNECT_TIMEOUT_SECONDS + " seconds");
        }
        if (connectError != null) {
            disconnect();
        }
    }

    public Exception getConnectError() {
        return connectError;
    }

    public void disconnect() {
        if (ircApi != null) {
            try {
                ircApi.disconnect();
            } catch (ApiException e) {
                // The connection had already failed or been closed by the server.
            }
            ircApi = null;
        }
    }
}
