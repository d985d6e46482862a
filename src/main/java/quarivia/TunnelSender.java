package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Sender thread: other threads call enqueue, and run moves each backlog into batchQueue under the
 * pendingQueue lock, then encrypts and sends it.
 */
public class TunnelSender extends Thread {
	public List pendingQueue = null;
	public List batchQueue = null;

	boolean stopRequested = false;
	boolean finished = false;
	PhoneCore phone = null;
	ConnectMode connection = null;
	TunnelThread tunnelState = null;
	long lastSendTime = 0;
	int payloadSize = 2048 + 128;
	int headerSize = 1024;
	boolean running = false;

	byte[] sendBuffer = new byte[payloadSize + headerSize * 3];
	byte[] altSendBuffer = new byte[payloadSize + headerSize * 3];
	byte[] receiveBuffer = new byte[payloadSize + headerSize];
	int retryCount = 0;
	int backoffRounds = 0;
	boolean highPriority = false;

	public TunnelSender(PhoneCore cphone) {
		phone = cphone;
		connection = phone.connectMode;
		tunnelState = phone.tunnel;
		pendingQueue = Collections.synchronizedList(new LinkedList());
		batchQueue = Collections.synchronizedList(new LinkedList());
	}

	public void shutdown() {
		try {
			stopRequested = true;
			wakeUp();
		} catch (Throwable t) {
		}

	}

	public void wakeUp() {
		try {
			if (pendingQueue != null)
				synchronized (pendingQueue) {
					pendingQueue.notifyAll();
				}
		} catch (Throwable t) {
		}

	}

	boolean sendAndLog(TClientSocket socket, int channelid, byte[] packetbuff, int length) {
		lastSendTime = phone.nowMs();
		boolean sent = sendRaw(socket, channelid, packetbuff, length);
		if (phone.logLevel > 3 && (phone.nowMs() - lastSendTime) > 800)
			phone.log(4, "WARNING, sender send took "
					+ phone.formatSeconds((phone.nowMs() - lastSendTime) / 1000) + " sec for "
					+ PhoneCore.intToString(packetbuff.length) + " bytes");
		// Stamped again after the send, so the caching check in run measures from the end of the
		// last send.
		lastSendTime = phone.nowMs();
		return sent;

	}

	/**
	 * Encrypts packetbuff in place, overwriting the caller's data. Returns false on a null buffer
	 * or when encryption yields under 1 byte. Exceptions are logged and not rethrown.
	 */
	boolean sendRaw(TClientSocket socket, int channelid, byte[] packetbuff, int length) {
		boolean sent = false;
		try {
			if (packetbuff == null)
				return false;

			long stime1 = phone.nowMs();
			// occasionally sends a second, separately encrypted copy of small channel 5 packets
			if (phone.duplicateSend < 1 && tunnelState.enableTricks >= 100 && phone.activeCalls < 1
					&& channelid == 5 && length > 20 && length < 611
					&& tunnelState.connState <= 5 && tunnelState.level > 0
					&& phone.getBandwidth() > 900 && (phone.randomInt(0, 100) > 92 || (tunnelState.level > 1 && phone.randomInt(0, 100) > 83))) {
				// Copied before packetbuff is encrypted in place, so both copies are encrypted
				// from the same plaintext.
				System.arraycopy(packetbuff, 0, altSendBuffer, 0, length);
				int altEncLength = tunnelState.encrypt(altSendBuffer, length, 0);
				int encLength = tunnelState.encrypt(packetbuff, length, 0);
				if (encLength < 1)
					return false;
				sent = tunnelState.sendData(socket, channelid, packetbuff, encLength);
				// The second copy goes out only if the first send succeeded and its encryption
				// produced bytes.
				if (sent && altEncLength > 0)
					tunnelState.sendData(socket, channelid, altSendBuffer, altEncLength);
			}
			else
			{
			
				int encLength = tunnelState.encrypt(packetbuff, length, 0);
				if (encLength < 1)
					return false;
				sent = tunnelState.sendData(socket, channelid, packetbuff, encLength);
			}
			if (phone.nowMs() - stime1 > 400)
				phone.log(5, "WARNING,delayed oop SendEx "
						+ phone.formatSeconds((phone.nowMs() - stime1)));

		} catch (Throwable t) {
			phone.logException(2, "senderSend", t);
		}
		return sent;
	}

	public boolean enqueue(PacketBuffer pkt) {
		if (pendingQueue == null)
			return false;
		if (pkt.channelId == 5 || pkt.channelId == 6)
			highPriority = true;
		else
			highPriority = false;
		// Notify while holding the lock, so a run loop blocked in wait wakes up.
		synchronized (pendingQueue) {
			pendingQueue.add(pkt);
			pendingQueue.notifyAll();
		}
		return true;
	}

	void clearQueues() {
		try {
			if (!batchQueue.isEmpty())
				batchQueue.clear();
			if (!pendingQueue.isEmpty()) {
				synchronized (pendingQueue) {
					pendingQueue.clear();
				}
			}

		} catch (Throwable t) {
			phone.logError(3, "SenderReset", t);
		}
	}

	/**
	 * Sums lengths across both queues. For example, batch items of 300 and 200 plus one pending
	 * item of 100 give 600.
	 */
	int pendingBytes() {
		int len = 0;
		try {
			if (!batchQueue.isEmpty()) {
				for (int n = 0, nsz = batchQueue.size(); n < nsz; n++)
					len += ((PacketBuffer) batchQueue.get(n)).length;
			}
			if (!pendingQueue.isEmpty()) {
				for (int n = 0, nsz = pendingQueue.size(); n < nsz; n++)
					len += ((PacketBuffer) pendingQueue.get(n)).length;
			}
		} catch (Throwable t) {
			phone.logError(3, "Sender.GetCacheSize", t);
		}
		return len;
	}

	/**
	 * Wait budget in 10 ms steps. Round 1 gives 30 steps, tripled to 90 (900 ms) while retryCount
	 * is under 2. Rounds 2–3 give 10 and rounds 4–10 give 2. Later rounds give 1. With retryCount
	 * over 10 the budget is halved, with a floor of 1.
	 */
	boolean pauseBeforeSend() {
		try {
			backoffRounds++;
			int waitcount = 2;
			if (backoffRounds < 2)
				waitcount = 30;
			else if (backoffRounds < 4)
				waitcount = 10;
			else if (backoffRounds > 10)
				waitcount = 1;
			if (retryCount < 2) {
				waitcount = waitcount * 3;
				if (waitcount > 100)
					waitcount = 100;
			}
			else if (retryCount > 10)
				waitcount = waitcount / 2;
			if (waitcount < 1)
				waitcount = 1;

			// wait in 10 ms steps until the tunnel can send or the queue grows too large
			for (int n = 0; n < waitcount; n++)
			{
				sleep(10);
				if (tunnelState.canSend())
					return true;
				// Stop waiting once the backlog exceeds the batch by more than 50 items.
				if (pendingQueue.size() > 50 + batchQueue.size())
					return false;
			}
		} catch (Throwable t) {
		}
		return false;
	}

	@Override
	public void run() {
		int phase = 0;
		try {
			Bootstrap.init();
			this.setName("tunnelsender");
			phase = 1;
			running = true;
			int totalsize = 0;
			int batchChannel = 15;
			PacketBuffer sendbuff = null;
			TClientSocket socket = null;
			// Byte ceiling, drawn once per thread, up to which channel 5 data may be held back.
			int cachelimit = phone.randomInt(800, 1300);

			int sendState = 0;
			int fillerCount = 0;
			int fillerInterval = phone.randomInt(1, 300);
			// filler packet: random bytes behind a fixed five byte header
			byte[] fillerPacket = new byte[payloadSize + headerSize];
			// Only the first 1500 bytes are randomized. Filler lengths are drawn from 1 to 1450,
			// so they stay inside that range.
			for (int n = 0; n < 1500; n++)
				fillerPacket[n] = (byte) phone.random.nextInt();
			fillerPacket[0] = 2;
			fillerPacket[1] = 31;
			fillerPacket[2] = 67;
			fillerPacket[3] = 81;
			fillerPacket[4] = 70;

			while (!finished) {
				try {

					// The loop ends after this pass either way. With stop requested, the send
					// block below is skipped.
					if (stopRequested) {
						finished = true;
						if (pendingQueue.isEmpty())
							break;
						
					}

					phase = 2;
					// update status
					
					if (sendState!=1 && (phone.isUdpReady()))
					{
						sendState = 1;
						phone.setActiveState("ts1");
					}
					else if (sendState!=3 && (phone.isTcpReady()))
					{
						sendState = 3;
						phone.setActiveState("ts2");
					}
					else if (sendState!=2 && (!phone.isUdpReady() &&  !phone.isTcpReady()))
					{
						sendState = 2;
						phone.setIdleState("ts3");
					}

					if (!stopRequested) {
						long diffstime = phone.nowMs();
						boolean onlyChannel5 = true;
						synchronized (pendingQueue) {
							if (phone.nowMs() - diffstime > 400)
								phone.log(5, "WARNING,delayed oop synchronized list get1 "
										+ phone.formatSeconds((phone.nowMs() - diffstime)));
							phase = 6;
							// Loops on the condition to cover spurious wakeups.
							while (pendingQueue.isEmpty() && batchQueue.isEmpty() && !stopRequested) {
								pendingQueue.wait();
							}
							diffstime = phone.nowMs();
							phase = 2501;
							// Everything pending is moved at once, so enqueue can keep adding
							// while this batch is sent. onlyChannel5 stays true only if every item
							// is channel 5.
							for (int n = 0, nsz = pendingQueue.size(); n < nsz; n++) {
								PacketBuffer pbuff = (PacketBuffer) pendingQueue.get(n);
								if (pbuff.channelId != 5)
									onlyChannel5 = false;
								batchQueue.add(pbuff);
							}
						
							phase = 2502;
							pendingQueue.clear();
						}
						if (phone.nowMs() - diffstime > 400)
							phone.log(5, "WARNING,delayed oop synchronized list get2 "
									+ phone.formatSeconds((phone.nowMs() - diffstime)));

						phase = 2503;
						// Waits for the tunnel only below 50 retries and under 30 batched items.
						// Otherwise retryCount is halved, for example 40, 20, 10.
						if (retryCount < 50 && !tunnelState.canSend() && batchQueue.size()<30) {
							phase = 2504;                if (phone.logLevel>=6) phone.log(6,"WARNING, waiting for tunnel send state");
							retryCount++;
							pauseBeforeSend();
						} else if (retryCount > 0)
							retryCount = retryCount / 2;
						phase = 2505;
						// hold back channel 5 data right after a send so that more of it can be batched
						if (phone.getQueueLevel() >= phone.cachingThreshold && onlyChannel5 && lastSendTime!=0 && (phone.nowMs()-lastSendTime)<10 && (phone.nowMs()-lastSendTime)>=0 &&
								pendingBytes() < cachelimit) {
							phase = 2506;
							if (phone.logLevel>=9) phone.log(9,"EVENT, kkkkkk caching on send " + PhoneCore.intToString(pendingBytes()));
							
							PhoneCore.sleepMs(5);
							continue;
						}

						phase = 7;
						{
							totalsize = 0;

							for (int n = 0; n < batchQueue.size(); n++) {
								phase = 8;
								sendbuff = (PacketBuffer) batchQueue.get(n);
								if (sendbuff == null) {
									phase = 9;
									if (phone.logLevel >= 4) phone.log(4, "WARNING, sender buff null");
									continue;
								}
								// flush the batch when the target changes or the next item would not fit
								if (totalsize > 0
										&& (socket != sendbuff.owner
												|| batchChannel != sendbuff.channelId
												|| tunnelState.connState < 2 && sendbuff.length + totalsize + 8 > phone.maxPacketSize
												|| tunnelState.connState >= 2 && sendbuff.length + totalsize + 12 > payloadSize)) {

									diffstime = phone.nowMs();
									sendAndLog(socket, batchChannel, sendBuffer, totalsize);
									if (phone.nowMs() - diffstime > 400)
										phone.log(5,
												"WARNING,delayed oop sender Send1 "
														+ phone.formatSeconds((phone
																.nowMs() - diffstime)));
									phone.totalBytesSent += totalsize;
									if (batchChannel == 5 || batchChannel == 6)
										highPriority = true;
									else
										highPriority = false;
									if (phone.duplicateSend > 0 && batchChannel == 5) {
										diffstime = phone.nowMs();
										sendAndLog(socket, batchChannel, sendBuffer, totalsize);
										if (phone.nowMs() - diffstime > 400)
											phone.log(5, "WARNING,delayed oop sender Send2 "
													+ phone.formatSeconds((phone
															.nowMs() - diffstime)));
									}
									totalsize = 0;
								}
								batchChannel = sendbuff.channelId;
								socket = sendbuff.owner;
								// Every item after the first is preceded by a two-byte delimiter.
								if (totalsize > 0) {
									sendBuffer[totalsize] = 2;
									totalsize++;
									sendBuffer[totalsize] = 30;
									totalsize++; // add packet delineation to batch
								}
								System.arraycopy(sendbuff.data, 0, sendBuffer, totalsize,
										sendbuff.length);
								totalsize += sendbuff.length;

								if (totalsize > 0 && n == batchQueue.size() - 1) {
									diffstime = phone.nowMs();
									sendAndLog(sendbuff.owner, sendbuff.channelId,
											sendBuffer, totalsize);
									if (phone.nowMs() - diffstime > 400)
										phone.log(5,
												"WARNING,delayed oop sender Send3 "
														+ phone.formatSeconds((phone
																.nowMs() - diffstime)));
									phone.totalBytesSent += totalsize;
									if (sendbuff.channelId == 5 || sendbuff.channelId == 6)
										highPriority = true;
									else
										highPriority = false;

									if (phone.duplicateSend > 0 && batchChannel == 5) {
										diffstime = phone.nowMs();
										sendAndLog(socket, batchChannel, sendBuffer, totalsize);
										if (phone.nowMs() - diffstime > 400)
											phone.log(5, "WARNING,delayed oop sender Send4 "
													+ phone.formatSeconds((phone
															.nowMs() - diffstime)));
									}
									
									// every few channel 5 sends, send a random sized filler packet on channel 15
									if (batchChannel == 5 && ++fillerCount == fillerInterval) {
										// A fresh interval from 1 to 300 is drawn each time, so
										// the gap between fillers varies.
										fillerCount = 0;
										fillerInterval = phone.randomInt(1, 300);

										long diffstime2 = phone.nowMs();
										
										sendAndLog(socket, 15, fillerPacket,
												phone.randomInt(1, 1450));
										if (phone.nowMs() - diffstime2 > 400)
											phone.log(5,
													"WARNING,delayed oop sender Send5 "
															+ phone.formatSeconds((phone
																	.nowMs() - diffstime2)));
									}
								}
								if (phone.nowMs() - sendbuff.timestamp > 400)
									phone.log(5, "WARNING,delayed oop for buff item "
											+ phone.formatSeconds((phone.nowMs() - sendbuff.timestamp)));
							}

						}
						batchQueue.clear();
						phase = 16;
					}
				} catch (Throwable t) {
					// On error, pause 20 ms unless stopping, then drop every queued packet.
					phone.logError(3, "tsenderthread " + PhoneCore.intToString(phase), t);
					if (!stopRequested)
						phone.sleepMs(20);
					clearQueues();
				}
			}
			shutdown();
		} catch (Throwable t) {
			PhoneCore.logFatal("FATALCATCH: jhfsd56gf");
		}
		// Reset even when the outer catch ran.
		running = false;
	}
}
