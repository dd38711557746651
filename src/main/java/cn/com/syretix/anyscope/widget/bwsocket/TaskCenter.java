/*
 * Keeps one process-wide TCP client that reads JSON angle messages from a server and reports them
 * as whole degrees. connect() opens the socket on a new thread, stores the address for later
 * reconnects, runs the connected callback, starts the heartbeat watchdog and then stays in
 * receive() on that same thread. receive() turns each ANGLE_VAL or QUATERNION_VAL message into
 * degrees, passes them to the received callback and resets the heartbeat counter, so a link that
 * goes silent is dropped and reopened by the heartbeat thread. Callbacks should be set before
 * connect() and may run on these background threads.
 */
package cn.com.syretix.anyscope.widget.bwsocket;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskCenter {
	
	private static final String TAG = "TaskCenter";
	
	private static TaskCenter instance = null;
	
	private Thread thread;
	
	private Socket socket;
	
	private OutputStream outputStream;
	private InputStream inputStream;
	/**
	 * Set only after a socket opens, so connect() with no arguments reuses the last address that
	 * worked.
	 */
	private String ipAddress;
	private int port;
	private int delayTick;
	// 心跳
	private int heartBeatTick = 0;
	/**
	 * Kept so heartBeat() can interrupt the previous watchdog before it starts another.
	 */
	private Thread heartThread;

	private double x_angle, y_angle, z_angle;
	/**
	 * 执行任务后的回调
	 */
	private OnServerConnectedCallbackBlock connectedCallback;

	private OnServerDisconnectedCallbackBlock disconnectedCallback;

	private OnReceiveCallbackBlock receivedCallback;

	/**
	 * Set true once the streams are open and false in disconnect(); isConnected() checks the
	 * socket itself instead.
	 */
	private boolean connected = false;

	
	
	private TaskCenter() {
		
	}
	
	/**
	 * 单例对象
	 * @return TaskCenter
	 */
	public static TaskCenter sharedCenter() {

		// 采用双重校验锁方法，保证线程安全
		if (instance == null) {
			synchronized (TaskCenter.class) {
				if (instance == null) {
					instance = new TaskCenter();
				}
			}
		}
		return instance;
	}
	
	// 连接
	/***
	 * 与服务端建立TCP连接
	 * 新开一个线程用于连接server
	 * @param ipAddress - 服务器的ip地址
	 * @param port - 服务器的端口号
	 */
	public synchronized void connect(final String ipAddress,final int port) {
		// One connection at a time: while one is being made or is open, another call adds none.
		if(thread != null && thread.isAlive() && (socket == null || isConnected())) return;
		thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The constructor blocks until connected or throws, and the catch below passes
					// that IOException to the disconnected callback.
					socket = new Socket(ipAddress,port);
					if(isConnected()) {
						sharedCenter().ipAddress = ipAddress;
						sharedCenter().port = port;
						// The streams must be set before the callback, which may send at once, and
						// before receive() reads from inputStream.
						outputStream = socket.getOutputStream();
						inputStream = socket.getInputStream();

						connected = true;
						if(connectedCallback != null){
							connectedCallback.callback();
						}

						// receive() loops on this thread for as long as isConnected() holds, so
						// the heartbeat starts before it and the log line runs once that loop ends.
						heartBeat();
						receive();
						Log.i(TAG, "连接成功");
					}else {
						Log.e(TAG, "连接失败");
						if(disconnectedCallback != null) {
							disconnectedCallback.callback(new IOException("连接失败"));
							Log.e(TAG, "disconnect1111 ");

						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(TAG, "连接异常");
					if(disconnectedCallback != null) {
						disconnectedCallback.callback(e);
					}
				}
			}
		});
		thread.start();
		
	}

	/***
	 * 判断是否已经连接
	 * @return boolean
	 */
	public boolean isConnected() {
		if(socket == null) {
			return false;
		}else {
			// A socket stays isConnected() after it is closed, so isClosed() is also needed to
			// report a dropped link.
			return socket.isConnected() && !socket.isClosed();
		}
	}
	
	/**
	 * 重连，IP和PORT与之前的连接相同
	 */
	public void connect() {
		// Both fields keep their default values until a connect succeeds.
		this.connect(ipAddress, port);
	}

	/*
	 * 关闭socket
	 */
	public void disconnect() {
		// Acts only while connected, so a second call, or one after the peer has closed, does
		// nothing and fires no callback.
		if(instance != null && isConnected()) {
			try {
				if(outputStream != null)
					outputStream.close();
				// Closing the socket also makes a read blocked in receive() throw, which ends that
				// loop.
				socket.close();
				connected = false;

				if(socket.isClosed()){
					if(disconnectedCallback != null){
						disconnectedCallback.callback(new IOException("断开连接"));
						Log.e(TAG, "disconnect ");

					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Scales each raw component so 16384 becomes 1.0, applies the standard quaternion-to-Euler
	 * formulas and returns only alpha, in degrees truncated toward zero. For x=y=z=0, w=16384 all
	 * angles are 0, so it returns 0.
	 */
	public int quaternionCal(int x,int y,int z,int w){
		double alpha,beta,gama;

		double q0,initX,initY,initZ;
		q0 = w/16384.0f;
		initX = x/16384.0f;
		initY = y/16384.0f;
		initZ = z/16384.0f;


		alpha = Math.atan2(2*(q0*initX+initY*initZ),1-2*(initX*initX+initY*initY));
		beta = Math.asin(2*(q0*initY-initX*initZ));
		gama = Math.atan2(2*(q0*initZ+initX*initY),1-2*(initY*initY+initZ*initZ));

		Log.e("testCal","alpha ="+alpha/Math.PI*180+"beta ="+beta/Math.PI*180+"gama = "+gama/Math.PI*180);
		return (int)(alpha/Math.PI*180);
	}

	/**
	 * Same computation as quaternionCal(), but returns all three angles as "alpha#beta#gama", e.g.
	 * "0#0#0" for the identity quaternion.
	 */
	public String quaternionString(int x,int y,int z,int w){
		double alpha,beta,gama;

		double q0,initX,initY,initZ;
		q0 = w/16384.0f;
		initX = x/16384.0f;
		initY = y/16384.0f;
		initZ = z/16384.0f;


		alpha = Math.atan2(2*(q0*initX+initY*initZ),1-2*(initX*initX+initY*initY));
		beta = Math.asin(2*(q0*initY-initX*initZ));
		gama = Math.atan2(2*(q0*initZ+initX*initY),1-2*(initY*initY+initZ*initZ));

		Log.e("testCal222","alpha ="+alpha/Math.PI*180+"beta ="+beta/Math.PI*180+"gama = "+gama/Math.PI*180);
		return (int)(alpha/Math.PI*180)+"#"+(int)(beta/Math.PI*180)+"#"+(int)(gama/Math.PI*180);
	}

	/**
	 * 解析得到角度
	 * @param angleVa - 角度字符串
	 * @return - 角度
	 */
	public int parseAngle(String angleVa) {
		// Only the integer part before the first dot is used. 16384 gives 16384/32768*180 = 90;
		// -16384 gives 360-90 = 270; 0 takes the else branch and gives 360.
		float xdegree = Integer.parseInt(angleVa.split("\\.")[0]);
		if(xdegree>0){
			xdegree = xdegree/32768*180;
		}else{
			xdegree = 360+xdegree/32768*180;
		}
		return (int)xdegree;

	}
	public int parseQuaternion(String quaternion) {
		// Expects four dot-separated integers x.y.z.w; fewer parts throw
		// ArrayIndexOutOfBoundsException and non-numbers NumberFormatException, both caught in
		// receive().
		String[] qw = quaternion.split("\\.");
		int xdegree = quaternionCal(Integer.parseInt(qw[0]),Integer.parseInt(qw[1]),Integer.parseInt(qw[2]),Integer.parseInt(qw[3]));
		// alpha lies between -180 and 180, so this maps it into 0..359, e.g. -90 becomes 270.
		if(xdegree<0){
			xdegree = 360+xdegree;
		}
		return xdegree;

	}

	public String getQuaternionString(String quaternion){
		String[] qw = quaternion.split("\\.");
		return quaternionString(Integer.parseInt(qw[0]),Integer.parseInt(qw[1]),Integer.parseInt(qw[2]),Integer.parseInt(qw[3]));
	}


	/**
	 * 接收服务端返回的数据
	 */
	public void receive(){
		while(isConnected()) {
			try {
				// Each read takes at most 1024 bytes and is parsed as one whole message, so a JSON
				// object split across reads, or two in one read, fails to parse and is only
				// logged.
				byte[] bt = new byte[1024];
				int length = inputStream.read(bt);
				if (length >= 1) {
					byte[] bs = new byte[length];
					System.arraycopy(bt, 0, bs, 0, length);
					// convert the byte array into a string
					String str = new String(bs, "UTF-8");
					// Skips chunks not starting with '{', such as the tail of a message split
					// across reads.
					if(!str.substring(0,1).equalsIgnoreCase("{")){
						Log.e("arsen", "str.substring(0,1) "+str.substring(0,1));
						Log.e("arsen", "str.substring(0,21) "+str.substring(str.length()-1));
						continue;
					}
					str.split("\\r\\n");
					str.split(":");

					String ANGLE_VAL = "";

					try {
						JSONObject jsonObject = new JSONObject(str);
						int degree;
						int type;
						if(jsonObject.has("ANGLE_VAL")){
							type = 1;
							ANGLE_VAL = jsonObject.optString("ANGLE_VAL");
							degree = parseAngle(ANGLE_VAL);
							// Any parsed reading restarts the heartbeat timeout.
							heartBeatTick = 0;
						}else if(jsonObject.has("QUATERNION_VAL")){
							ANGLE_VAL = jsonObject.optString("QUATERNION_VAL");
							type = 2;
							degree = parseQuaternion(ANGLE_VAL);
							getQuaternionString(ANGLE_VAL);
							heartBeatTick = 0;

						}else{
							continue;
						}
						Log.e("arsen", "degree" + degree+"type"+type);

						if(ANGLE_VAL.length()<1 || str == null){

						}else if (receivedCallback != null) {
							// Runs on the connection thread, with the degree as a decimal string.
							receivedCallback.callback("" + degree);
						}
					} catch (JSONException e) {
						Log.e("SOCKET", "receive not full" + str);
					} catch (NumberFormatException e) {
						Log.e("SOCKET", "receive invalid value" + str);
					} catch (ArrayIndexOutOfBoundsException e) {
						Log.e("SOCKET", "receive invalid value" + str);
					}
				} else if (length < 0) {
					// The scope closed the connection: close this side too and tell the callback.
					disconnect();
				}
			} catch (IOException e) {
				// The socket was closed or reset: reading again would only fail again.
				break;
			}
		}
		Log.e("SOCKET", "22xdegreefailed   a s d as da sdasd");
	}

	/**
	 * 发送指令
	 * @param data
	 */
	public void send(final byte[] data) {
		
		// Each call starts its own thread, so the caller never waits on the network and writes
		// from back-to-back calls have no fixed order.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				if(socket != null) {
					try {
						outputStream.write(data);
						outputStream.flush();
						Log.i(TAG, "发送成功");
					} catch (IOException e) {
						e.printStackTrace();
						Log.i(TAG, "发送失败");
					}
				}else {
					// With no socket yet, this call's data is not written; it only starts a
					// connection to the stored address.
					connect();
				}
			}
		});
		thread.start();
	}

	/**
	 * 心跳计时，超时后断开并重连
	 */
	public void heartBeat(){

		// Reset so each new connection starts with a full timeout.
		heartBeatTick = 0;
		// The counter rises once per second. After 151 ticks with no reset from receive(), it
		// disconnects and reconnects. A log line is written every 50 ticks. A newer connection's
		// heartbeat replaces the one before, so one counter is counted by one thread.
		if(heartThread != null) heartThread.interrupt();
		heartThread = new Thread(new Runnable() {
			@Override
			public void run() {
				do {
					heartBeatTick++;
					if(heartBeatTick % 50 == 0 ){
						Log.e(TAG, "heart beat 1s ");
					}

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}

				}while (heartBeatTick <= 150);

				// Closing ends receive() on the old connection thread; connect() then opens a new
				// socket on a fresh thread.
				disconnect();
				connect();
			}
		});
		heartThread.start();

	}

	/**
	 * 设置执行任务后的回调
	 */
	public void setConnectedCallback(OnServerConnectedCallbackBlock callback) {
		this.connectedCallback = callback;
	}

	public void setDisconnectedCallback(OnServerDisconnectedCallbackBlock callback){
		this.disconnectedCallback = callback;
	}

	public void setReceivedCallback(OnReceiveCallbackBlock callback) {
		this.receivedCallback = callback;
	}


	/***
	 * 释放所有回调，用于释放内存
	 */
	private void removeCallback() {

		// Clears all three, so no callback runs after this.
		this.connectedCallback = null;
		this.disconnectedCallback = null;
		this.receivedCallback = null;
	}

	public interface OnServerConnectedCallbackBlock {
		public void callback();
	}

	/**
	 * Gets the IOException from a failed connect, or one made when disconnect() closes the socket.
	 */
	public interface OnServerDisconnectedCallbackBlock {
		public void callback(IOException e);
	}

	public interface OnReceiveCallbackBlock {
		public void callback(String degree);
	}
	
}
