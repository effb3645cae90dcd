/*
 * Runs two loopback servers, each with its own daemon thread accepting connections and handing
 * each client to another daemon thread. Discovery replies once with the session port. The session
 * sends its acknowledgement on connect and again after each complete JSON object, buffering
 * partial reads until they parse. close stops both listeners and closes the open clients, which
 * ends the loops.
 */
package stubs.formulator;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Stands in for the Wi-Fi colour dispensing machine (the formulator) on the salon's network, speaking
 * the protocol BaseConnectActivity implies:
 * - discovery: TCP 127.0.0.1:7000 (the port the app fixes); the app writes "COLORMASTER_CLIENT" and reads
 *   one reply {"host_ip","host_name","host_port","store_id"};
 * - session: TCP 127.0.0.1:host_port; on connect and after each recipe the machine writes, in one write,
 *   the phone's IP as it sees it (the peer address) as the acknowledgement. Each recipe is raw JSON
 *   {"CUSTOMER_NAME","STYLIST_NAME","NOTES","CUSTOMER_ID","RECIPTS":[{"COLOR_CODE","MIXER_TRANSACTION_ID"}]};
 *   it is printed and kept in {@link #recipes}.
 * Standalone: mvn -B -ntp -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.formulator.FormulatorStub
 */
public class FormulatorStub implements Closeable {
    public static final int DISCOVERY_PORT = 7000;
    static final InetAddress HOST = InetAddress.getLoopbackAddress();

    public final List<JSONObject> recipes = new CopyOnWriteArrayList<>();
    final List<Socket> clients = new CopyOnWriteArrayList<>();
    final String name;
    final int storeId;
    final ServerSocket discovery;
    final ServerSocket session;

    /** sessionPort 0 takes a free port. */
    public FormulatorStub(String name, int storeId, int sessionPort) throws IOException {
        this.name = name;
        this.storeId = storeId;
        session = new ServerSocket(sessionPort, 50, HOST);
        discovery = new ServerSocket();
        discovery.setReuseAddress(true);
        try {
            // If the fixed discovery port is already taken, the session socket is closed before
            // the error is rethrown, so nothing is left open.
            discovery.bind(new InetSocketAddress(HOST, DISCOVERY_PORT));
        } catch (IOException e) {
            session.close();
            throw e;
        }
        start(discovery, true);
        start(session, false);
    }

    public int sessionPort() {
        return session.getLocalPort();
    }

    private void start(final ServerSocket server, final boolean isDiscovery) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket s = server.accept();
                    clients.add(s);
                    Thread c = new Thread(() -> {
                        try (Socket socket = s) {
                            if (isDiscovery) answerDiscovery(socket);
                            else serveSession(socket);
                        } catch (Exception e) {
                            // the app closed its side
                        } finally {
                            clients.remove(s);
                        }
                    }, "formulator-client");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, isDiscovery ? "formulator-discovery" : "formulator-session");
        t.setDaemon(true);
        t.start();
    }

    private void answerDiscovery(Socket socket) throws Exception {
        byte[] hello = "COLORMASTER_CLIENT".getBytes(StandardCharsets.UTF_8);
        byte[] got = socket.getInputStream().readNBytes(hello.length);
        if (!new String(got, StandardCharsets.UTF_8).equals("COLORMASTER_CLIENT")) return;
        JSONObject info = new JSONObject().put("host_ip", HOST.getHostAddress()).put("host_name", name)
                .put("host_port", session.getLocalPort()).put("store_id", storeId);
        socket.getOutputStream().write(info.toString().getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().flush();
    }

    private void serveSession(Socket socket) throws Exception {
        final byte[] ack = socket.getInetAddress().getHostAddress().getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(ack);
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            pending.write(buf, 0, n);
            String text = pending.toString(StandardCharsets.UTF_8);
            JSONObject recipe;
            try {
                recipe = new JSONObject(text);
            } catch (Exception incomplete) {
                continue;
            }
            pending.reset();
            recipes.add(recipe);
            System.out.println("formulator " + name + " received recipe: " + recipe);
            out.write(ack);
        }
    }

    @Override
    public void close() throws IOException {
        discovery.close();
        session.close();
        for (Socket s : clients) s.close();
    }

    public static void main(String[] args) throws Exception {
        FormulatorStub stub = new FormulatorStub(args.length > 0 ? args[0] : "FORMULATOR",
                args.length > 1 ? Integer.parseInt(args[1]) : 1, args.length > 2 ? Integer.parseInt(args[2]) : 7001);
        System.out.println("formulator on " + HOST.getHostAddress() + ": discovery " + DISCOVERY_PORT
                + ", session " + stub.sessionPort());
        Thread.currentThread().join();
    }
}
