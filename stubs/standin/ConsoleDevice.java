// Stand-in for the console (a device that cannot be had here), on this machine: answers the
// companion's discovery search by UDP with its id, name, port and status, and its login request
// packet over TCP with a login result packet (0 for a good request, an error code for a bad one).
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ConsoleDevice {
	/** Login result for a request that is not a well-formed login request with an account id. */
	public static final int ERROR_BAD_REQUEST = 1;
	private static final int ID_LOGIN_REQUEST = 30;
	private static final int ID_LOGIN_RESULT = 7;
	private static final int SIZE_LOGIN_REQUEST = 384;

	private final String mId;
	private final String mName;
	private final DatagramSocket mDiscovery;
	private final ServerSocket mSession;
	private final List<String> mLoggedIn = new ArrayList<String>();

	public ConsoleDevice(String id, String name) throws IOException {
		mId = id;
		mName = name;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		mDiscovery = new DatagramSocket(0, loopback);
		mSession = new ServerSocket(0, 5, loopback);
		new Thread(this::answerDiscovery).start();
		new Thread(this::acceptLogins).start();
	}

	/** The UDP port that discovery asks. */
	public int discoveryPort() {
		return mDiscovery.getLocalPort();
	}

	/** The account ids that logged in so far. */
	public synchronized List<String> loggedIn() {
		return new ArrayList<String>(mLoggedIn);
	}

	public void stop() throws IOException {
		mDiscovery.close();
		mSession.close();
	}

	private void answerDiscovery() {
		byte[] buf = new byte[256];
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				mDiscovery.receive(packet);
				if (new String(buf, 0, packet.getLength(), StandardCharsets.US_ASCII).startsWith("SRCH")) {
					byte[] answer = ("id:" + mId + "\nname:" + mName + "\nport:" + mSession.getLocalPort() + "\nstatus:ready\n")
							.getBytes(StandardCharsets.UTF_8);
					mDiscovery.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
				}
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void acceptLogins() {
		while (!mSession.isClosed()) {
			try (Socket socket = mSession.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
				in.readFully(header.array());
				int result = ERROR_BAD_REQUEST;
				if (header.getInt(4) == ID_LOGIN_REQUEST && header.getInt(0) == SIZE_LOGIN_REQUEST) {
					byte[] body = new byte[SIZE_LOGIN_REQUEST - 8];
					in.readFully(body);
					// the account id: 64 bytes after the pass code and the info word
					String account = new String(body, 8, 64, StandardCharsets.UTF_8).trim();
					if (!account.isEmpty()) {
						synchronized (this) {
							mLoggedIn.add(account);
						}
						result = 0;
					}
				}
				ByteBuffer answer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
				answer.putInt(16).putInt(ID_LOGIN_RESULT).putInt(result).putInt(0);
				OutputStream out = socket.getOutputStream();
				out.write(answer.array());
				out.flush();
			} catch (IOException e) {
				// closed, or the companion went away
			}
		}
	}
}
