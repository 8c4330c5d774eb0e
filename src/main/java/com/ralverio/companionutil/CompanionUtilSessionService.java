/*
 * A bound service that keeps the chosen console and its logged-in flag behind synchronized
 * methods, and runs UDP discovery on a background thread. Callers reach it through serviceCommand.
 * The discovery thread reports additions, changes and deletions to the registered callbacks on
 * that same thread, so receivers must pass the work on to their own thread. Setting a server
 * clears the logged-in flag until the connecting activity calls setConnected.
 */
package com.ralverio.companionutil;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Session with a console: holds the chosen server and whether it is logged in, and looks for
 * consoles on the local network. Discovery sends "SRCH" by UDP to the address in the system
 * property companionutil.discovery.host (port companionutil.discovery.port) once a round; each
 * console answers "key:value" lines (id, name, port, status) from its own address.
 */
public class CompanionUtilSessionService extends Service implements ICompanionUtilSessionService {
	private static final String TAG = "CompanionUtilSessionService";

	static final int COMMAND_CONNECTION = 0;
	static final int COMMAND_SET_SERVER = 1;
	static final int COMMAND_START_DISCOVERY = 21;
	static final int COMMAND_STOP_DISCOVERY = 22;
	static final int RESULT_SERVER_ADDED = 9;
	static final int RESULT_SERVER_DELETED = 10;
	static final int RESULT_SERVER_CHANGED = 11;

	/** How long a discovery round waits for answers, in milliseconds. */
	private static final int DISCOVERY_ROUND = 1000;

	private final IBinder mBinder = new SessionServiceBinder();
	/**
	 * A copy-on-write list, so callbacks can register or unregister from the UI thread while the
	 * discovery thread iterates over them.
	 */
	private final List<ICompanionUtilSessionServiceCallback> mCallbacks = new CopyOnWriteArrayList<ICompanionUtilSessionServiceCallback>();
	private CompanionUtilServerData mServerData = null;
	private boolean mConnected = false;
	private DatagramSocket mDiscoverySocket = null;

	public class SessionServiceBinder extends Binder {
		public CompanionUtilSessionService getService() {
			return CompanionUtilSessionService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		stopDiscovery();
		super.onDestroy();
	}

	@Override
	public synchronized String[] serviceCommand(int command, ConcurrentHashMap<String, Object> param) {
		CompanionUtilLogUtil.d(TAG, "serviceCommand[" + command + "]");
		switch (command) {
		case COMMAND_CONNECTION:
			// Returns an empty array, not null, until a login succeeds; after that it returns the
			// five fields in CompanionUtilStringArray order.
			return mConnected ? CompanionUtilStringArray.of(mServerData) : new String[0];
		case COMMAND_SET_SERVER:
			mServerData = (CompanionUtilServerData) param.get("ServerData");
			// Any new server needs a fresh login before command 0 reports it.
			mConnected = false;
			return null;
		case COMMAND_START_DISCOVERY:
			return new String[] { String.valueOf(startDiscovery()) };
		case COMMAND_STOP_DISCOVERY:
			stopDiscovery();
			return null;
		default:
			return null;
		}
	}

	@Override
	public void registerCallback(ICompanionUtilSessionServiceCallback callback) {
		mCallbacks.add(callback);
	}

	@Override
	public void unregisterCallback(ICompanionUtilSessionServiceCallback callback) {
		mCallbacks.remove(callback);
	}

	synchronized CompanionUtilServerData getServerData() {
		return mServerData;
	}

	/** The connecting activity logged in to the chosen server. */
	synchronized void setConnected() {
		mConnected = true;
	}

	private boolean startDiscovery() {
		// Closing the earlier socket ends the thread that used it, so only the newest discovery
		// thread keeps running.
		stopDiscovery();
		try {
			final InetAddress host = InetAddress.getByName(System.getProperty("companionutil.discovery.host", "255.255.255.255"));
			final int port = Integer.getInteger("companionutil.discovery.port", 9750);
			final DatagramSocket socket = new DatagramSocket();
			socket.setBroadcast(true);
			// The timeout applies to each receive call, so a round ends only after a full second
			// passes with no answer, and it runs longer while answers keep coming.
			socket.setSoTimeout(DISCOVERY_ROUND);
			mDiscoverySocket = socket;
			new Thread(new Runnable() {
				@Override
				public void run() {
					discover(socket, host, port);
				}
			}).start();
			return true;
		} catch (IOException e) {
			CompanionUtilLogUtil.e(TAG, "startDiscovery " + e);
			return false;
		}
	}

	private void stopDiscovery() {
		if (mDiscoverySocket != null) {
			// Closing the socket makes a blocked send or receive in discover throw, and that ends
			// its loop.
			mDiscoverySocket.close();
			mDiscoverySocket = null;
		}
	}

	/** Rounds until the socket is closed: new consoles are added, changed ones updated, silent ones deleted. */
	private void discover(DatagramSocket socket, InetAddress host, int port) {
		Map<String, CompanionUtilServerData> known = new HashMap<String, CompanionUtilServerData>();
		byte[] search = "SRCH\n".getBytes(StandardCharsets.US_ASCII);
		byte[] buf = new byte[1024];
		try {
			while (true) {
				socket.send(new DatagramPacket(search, search.length, host, port));
				Map<String, CompanionUtilServerData> seen = new HashMap<String, CompanionUtilServerData>();
				try {
					while (true) {
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						socket.receive(packet);
						CompanionUtilServerData data = parse(packet);
						if (data != null) {
							// Keyed by guid, so when one console answers twice in a round only its
							// last answer is kept.
							seen.put(data.getGuid(), data);
						}
					}
				} catch (SocketTimeoutException e) {
					// end of the round
				}
				// Example: known holds A and B, and this round sees A with a new status plus C. A
				// is updated in place and reported as changed, C is added, and B, absent this
				// round, is deleted below.
				for (CompanionUtilServerData data : seen.values()) {
					CompanionUtilServerData old = known.get(data.getGuid());
					if (old == null) {
						// The object stored here is the same one handed to the callbacks, and
						// later rounds change it in place through update.
						known.put(data.getGuid(), data);
						notifyResult(RESULT_SERVER_ADDED, data);
					} else if (old.update(data)) {
						notifyResult(RESULT_SERVER_CHANGED, old);
					}
				}
				for (Iterator<CompanionUtilServerData> it = known.values().iterator(); it.hasNext();) {
					CompanionUtilServerData old = it.next();
					if (!seen.containsKey(old.getGuid())) {
						it.remove();
						notifyResult(RESULT_SERVER_DELETED, old);
					}
				}
			}
		} catch (IOException e) {
			CompanionUtilLogUtil.d(TAG, "discovery ended " + e);
		}
	}

	private static CompanionUtilServerData parse(DatagramPacket packet) {
		Map<String, String> fields = new HashMap<String, String>();
		// Each line splits at its first colon. Lines with no colon or a leading colon are skipped,
		// the value is trimmed (which drops a trailing carriage return) but the key is not, and a
		// repeated key keeps its last value.
		for (String line : new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\n")) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				fields.put(line.substring(0, colon), line.substring(colon + 1).trim());
			}
		}
		try {
			CompanionUtilServerData data = new CompanionUtilServerData(fields.get("name"),
					packet.getAddress().getHostAddress(), fields.get("id"), Integer.parseInt(fields.get("port")));
			data.setStatus(fields.get("status"));
			return data.getGuid() == null || data.getName() == null || data.getStatus() == null ? null : data;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private void notifyResult(int result, CompanionUtilServerData data) {
		for (ICompanionUtilSessionServiceCallback callback : mCallbacks) {
			callback.onResultReady(result, data);
		}
	}
}
