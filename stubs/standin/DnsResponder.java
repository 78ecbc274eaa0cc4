// Stand-in DNS responder for the agent's enrollment-server discovery: it answers TXT queries on
// UDP 127.0.0.1:5300 from the "dns" map of stubs/server-data.json (domain to TXT strings) and
// NXDOMAIN otherwise. dnsjava's own `dns.server` setting points the agent's resolver at it.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class DnsResponder {
    public static final int PORT = 5300;
    private static final String RUNNING_KEY = "standin.DnsResponder.running";

    /** Starts the responder (closing one an earlier class loader started) and points dnsjava at it. */
    public static synchronized void start(JsonObject zone) throws Exception {
        Object running = System.getProperties().get(RUNNING_KEY);
        if (running instanceof Closeable) {
            ((Closeable) running).close();
        }
        DatagramSocket socket = new DatagramSocket(PORT, InetAddress.getByName("127.0.0.1"));
        System.getProperties().put(RUNNING_KEY, (Closeable) socket::close);
        System.setProperty("dns.server", "127.0.0.1:" + PORT);
        org.xbill.DNS.ResolverConfig.refresh();
        Thread thread = new Thread(() -> serve(socket, zone), "stand-in DNS");
        thread.setDaemon(true);
        thread.start();
    }

    private static void serve(DatagramSocket socket, JsonObject zone) {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                Message query = new Message(java.util.Arrays.copyOf(packet.getData(), packet.getLength()));
                Record question = query.getQuestion();
                Message answer = new Message(query.getHeader().getID());
                answer.getHeader().setFlag(Flags.QR);
                answer.getHeader().setFlag(Flags.AA);
                answer.addRecord(question, Section.QUESTION);
                String domain = question.getName().toString(true);
                JsonElement texts = zone.get(domain);
                if (texts == null) {
                    answer.getHeader().setRcode(Rcode.NXDOMAIN);
                } else if (question.getType() == Type.TXT) {
                    for (JsonElement text : texts.getAsJsonArray()) {
                        answer.addRecord(new TXTRecord(Name.fromString(domain + "."), DClass.IN, 60, text.getAsString()), Section.ANSWER);
                    }
                }
                byte[] wire = answer.toWire();
                socket.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
            } catch (Exception closedOrBad) {
                // A closed socket ends the loop; a bad packet is dropped.
            }
        }
    }
}
