/*
 * Runs one client session with a remote server over two TCP sockets to the same host and port: the
 * first carries framed protocol messages and the second is handed to a separate video stream
 * worker. setupConnection must come first, because run relies on the host, port and context it
 * stores; run then connects, checks the server's protocol version, exchanges initial XML, starts
 * video and loops reading one message at a time, dispatching on its type byte. Incoming messages
 * update a local page cache, saved media files or shared preferences, and are turned into events
 * on the shared bus. The synchronized send methods write client messages to the same output stream
 * only while the running flag is set. A ping timer on a background handler counts unanswered
 * pings, ping replies reset the count, and closeConnection tears down the sockets, timer, sensors
 * and sound player.
 */
package com.zalvalor.talisman.network.thread;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.ActivityIndicatorUpdateEvent;
import com.zalvalor.talisman.bus.event.ClosePageEvent;
import com.zalvalor.talisman.bus.event.ConnectionFailedEvent;
import com.zalvalor.talisman.bus.event.ConnectionLostEvent;
import com.zalvalor.talisman.bus.event.ConnectionReadyEvent;
import com.zalvalor.talisman.bus.event.DismissAlertEvent;
import com.zalvalor.talisman.bus.event.NewPagesEvent;
import com.zalvalor.talisman.bus.event.SettingsUpdatedEvent;
import com.zalvalor.talisman.bus.event.ShowAlertEvent;
import com.zalvalor.talisman.bus.event.ShowPageEvent;
import com.zalvalor.talisman.bus.event.ShowPopOverPageEvent;
import com.zalvalor.talisman.bus.event.ShowProjectsListEvent;
import com.zalvalor.talisman.bus.event.UpdateButtonImageEvent;
import com.zalvalor.talisman.bus.event.UpdateServerInfoEvent;
import com.zalvalor.talisman.bus.event.UpdateStatusBarEvent;
import com.zalvalor.talisman.bus.event.UpdateToolBarEvent;
import com.zalvalor.talisman.bus.event.UpdateTopStatusBarEvent;
import com.zalvalor.talisman.network.ConnectToTalismanServerException;
import com.zalvalor.talisman.network.ConnectionLostException;
import com.zalvalor.talisman.network.Sockets;
import com.zalvalor.talisman.network.TalismanProtocolVersion;
import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.network.TalismanXMLBuilder;
import com.zalvalor.talisman.network.TalismanXmlParser;
import com.zalvalor.talisman.network.enums.TalismanClientMessageType;
import com.zalvalor.talisman.network.enums.TalismanClientSettingType;
import com.zalvalor.talisman.network.enums.TalismanServerMessageType;
import com.zalvalor.talisman.network.enums.TalismanXMLDataMessageType;
import com.zalvalor.talisman.network.model.Alert;
import com.zalvalor.talisman.network.model.Button;
import com.zalvalor.talisman.network.model.Page;
import com.zalvalor.talisman.network.model.RegionFormat;
import com.zalvalor.talisman.network.model.ServerData;
import com.zalvalor.talisman.network.model.ServerInfo;
import com.zalvalor.talisman.network.model.Setting;
import com.zalvalor.talisman.network.model.StatusBar;
import com.zalvalor.talisman.network.model.Text;
import com.zalvalor.talisman.util.Sensors;
import com.zalvalor.talisman.util.SoundPlayer;
import com.zalvalor.talisman.util.TalismanSharedPreferences;
import com.zalvalor.talisman.util.UnicodeBOMInputStream;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements Runnable directly; run blocks inside the listening loop until the session ends, so it
 * needs a thread of its own.
 */
public class ConnectAndListenThread extends BaseTalismanNetworkThread implements Runnable {

    /**
     * Used both as the log tag and as the prefix of the background HandlerThread's name.
     */
    private final String TAG = "ConnectAndListenThread";
    /**
     * Exact number of bytes read for the server's version text at the start of negotiateProtocol.
     */
    private static final int PROTOCOL_VERSION_MESSAGE = 21;
    /**
     * Page cache keyed by page id, filled by rfbSendPages; a page that arrives again with the same
     * id replaces the earlier one. It is cleared by initializeConnection and closeConnection.
     */
    private final HashMap<Integer, Page> pages = new HashMap<>();
    /**
     * Sent back to the server as text after the server's own version has been accepted.
     */
    private final TalismanProtocolVersion clientVersion = new TalismanProtocolVersion(1,2,0);

    private InputStream in;
    private OutputStream out;
    private int port;
    private String hostName;
    private Socket messageSocket;
    private Socket videoSocket;
    private ServerData serverData;
    private Runnable pingTimerRunnable;
    /**
     * Loop condition of startListening and the guard checked by every send method; it becomes true
     * at the start of run, before any connection exists, and false in closeConnection.
     */
    private boolean running;
    /**
     * Points at the main looper after setupConnection and is replaced in run by the background
     * thread's handler; the ping runnable is posted to whichever handler is current.
     */
    private Handler handler;
    private Context context;
    private VideoStreamThread videoStreamThread;
    private SoundPlayer soundPlayer;
    private Sensors sensors;
    /**
     * Reset to false by setupConnection and set to true by every closeConnection call. Because run
     * posts ConnectionLostEvent before its finally block calls closeConnection, the flag sent with
     * the event is true only if something else closed the connection first.
     */
    private boolean isManualDisconnection;
    /**
     * Last value received in rfbSetActivityIndicator; isActivityIndicatorDisplayed only reports
     * it.
     */
    private boolean activityIndicator;
    /**
     * Per-page counter that keeps shown and hidden events balanced: a shown event is sent only at
     * 0 and a hidden one only above 0, so each count stays at 0 or 1.
     */
    private final HashMap<Integer, Integer> pageShownAndHiddenCount = new HashMap<>();

    public ConnectAndListenThread() {
        super();
    }

    /**
     * Stores the target and context, creates a main-looper handler, registers one Sensors listener
     * for both accelerometer and magnetic field at UI rate, and creates the sound player. It also
     * clears the manual-disconnection flag and the page counters, so it has to run again before
     * each new session.
     */
    public void setupConnection(String ip, int port, Context context) {
        this.hostName = ip;
        this.port = port;
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        this.sensors = new Sensors();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(sensors, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(sensors, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
        this.soundPlayer = new SoundPlayer(context);
        this.isManualDisconnection = false;
        this.pageShownAndHiddenCount.clear();
    }

    @Override
    public void run() {
        // The ping timer needs a looper off the main thread; this one lives only as long as run
        // and is quit in the finally block.
        HandlerThread backgroundThread = new HandlerThread(TAG + "HandlerThread");
        backgroundThread.start();
        this.handler = new Handler(backgroundThread.getLooper());
        // Fresh sockets on each run, since a Socket that has been closed cannot be connected
        // again.
        this.messageSocket = new Socket();
        this.videoSocket = new Socket();
        try {
            // Set before connecting so the listening loop starts once the handshake is done; if
            // closeConnection runs during the connect, the loop never starts.
            this.running = true;
            // Order matters: the video worker starts only after both sockets are connected and the
            // handshake succeeds, and listenServer then blocks until the loop ends.
            this.connectToServer(this.messageSocket, this.videoSocket);
            this.startVideoStream(this.videoSocket);
            this.listenServer();
        } catch (ConnectToTalismanServerException e) {
            TalismanBusProvider.INSTANCE.BUS.post(new ConnectionFailedEvent(e));
        } catch (ConnectionLostException e) {
            TalismanBusProvider.INSTANCE.BUS.post(new ConnectionLostEvent(e, this.isManualDisconnection));
        } finally {
            closeConnection();
            backgroundThread.quitSafely();
        }

    }

    /**
     * May be called from run's finally, from the ping runnable, from the disconnect message or
     * from outside, and may run more than once per session. Each step checks for null or an
     * already closed state, and socket close errors are ignored so the teardown always reaches the
     * end.
     */
    public void closeConnection() {
        this.isManualDisconnection = true;
        this.running = false;
        this.stopPingTimer();
        this.pages.clear();
        this.pageShownAndHiddenCount.clear();
        if (this.soundPlayer != null) {
            this.soundPlayer.release();
        }
        // sensors is set only by setupConnection, so this skips unregistering when that was never
        // called.
        if (this.sensors != null) {
            ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this.sensors);
        }
        if (this.messageSocket != null && !this.messageSocket.isClosed()) {
            try {
                this.messageSocket.close();
            } catch (IOException e) {
                // ignored
            }
        }
        if (this.videoSocket != null && !this.videoSocket.isClosed()) {
            try {
                this.videoSocket.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * True from the start of run, even before the sockets connect, until closeConnection; it does
     * not confirm a finished handshake.
     */
    public boolean isConnected() {
        return this.running;
    }

    public boolean isActivityIndicatorDisplayed() {
        return this.activityIndicator;
    }

    /**
     * Maps the two ways the loop can fail to ConnectionLostException with a different localized
     * message: stream errors get one and XML parse errors another.
     */
    private void listenServer() throws ConnectionLostException {
        try {
            this.startListening();
        } catch (IOException e) {
            Log.d(TAG, "Error when listening server: " + e.getMessage(), e);
            throw new ConnectionLostException(context.getString(R.string.ErrorString_4), e);
        } catch (XmlPullParserException e) {
            Log.d(TAG, "Error when parsing server message: " + e.getMessage(), e);
            throw new ConnectionLostException(context.getString(R.string.ErrorString_3), e);
        }
    }

    /**
     * Both sockets target the same host and port, with connect timeouts of 5000 ms for messages
     * and 1000 ms for video. Only the message socket's streams are kept here. Each failure kind
     * (parse, I/O, rejected version) gets its own localized message.
     */
    private void connectToServer(Socket messageSocket, Socket videoSocket) throws ConnectToTalismanServerException {
        try {
            messageSocket.connect(new InetSocketAddress(hostName, port), 5000);
            videoSocket.connect(new InetSocketAddress(hostName, port), 1000);
            this.in = messageSocket.getInputStream();
            this.out = messageSocket.getOutputStream();
            initializeConnection();
        } catch (XmlPullParserException e) {
            Log.d(TAG, "Error when parsing server initialization message: " + e.getMessage(), e);
            throw new ConnectToTalismanServerException(context.getString(R.string.ErrorString_2), e);
        } catch (IOException e) {
            Log.d(TAG, "Error when establishing connection: " + e.getMessage(), e);
            throw new ConnectToTalismanServerException(context.getString(R.string.ErrorString_1), e);
        } catch (InvalidServerVersionException e) {
            Log.d(TAG, "Invalid server version: " + e.getMessage(), e);
            throw new ConnectToTalismanServerException(context.getString(R.string.ErrorString_6), e);
        }
    }

    /**
     * Each pass reads a fixed PACKET_HEADER-byte header whose first byte is the message type.
     * Every case must consume exactly its message's bytes, through readPacket or skipPacket and
     * any extra variable-length reads from the stream, or the next header would be read from the
     * middle of data.
     */
    private void startListening() throws IOException, XmlPullParserException {
        String msgTypeErrorMessage = "Unknown server message. Type [";
        byte[] header = new byte[PACKET_HEADER];
        while (this.running) {
            Sockets.readFromServer(this.in, header);
            TalismanServerMessageType msgType = TalismanServerMessageType.valueOf((char) header[0]);
            Log.i(TAG, "Message received, message type: " + msgType + ".");
            switch (msgType) {
                // A reply resets the retry count that the ping runnable compares against
                // ping.count.
                case rfbPingReply:
                    this.serverData.ping.resetRetriesCount();
                    break;
                // The ping timer is paused for the upload, so no pings go out and the retry count
                // does not grow while large files arrive. The packet gives the sound count; each
                // sound then has a little-endian header (id, byte size) followed by that many data
                // bytes, is saved as sound_<id>.wav and loaded into the player under its id. One
                // Struct.Sound is reused for every sound.
                case rfbSoundsUpload:
                    this.pausePingTimer();
                    int nbElement = this.readPacket(this.in, header).getInt();
                    Struct.Sound sound = new Struct.Sound();
                    byte[] soundHeaderBuffer = new byte[sound.byteSize()];
                    for (int i = 0; i < nbElement; ++i) {
                        Sockets.readFromServer(in, soundHeaderBuffer);
                        ByteBuffer payload = ByteBuffer.wrap(soundHeaderBuffer).order(ByteOrder.LITTLE_ENDIAN);
                        sound.id = payload.getInt();
                        sound.dataSize = payload.getInt();
                        sound.data = newBuffer(sound.dataSize);
                        Sockets.readFromServer(in, sound.data);
                        String soundName = "sound_" + sound.id + ".wav";
                        this.saveMedia(soundName, sound);
                        this.loadSound(soundName, sound);
                    }
                    this.resumePingTimer();
                    break;
                // The id and size come from the packet and the image bytes follow on the stream.
                // The file is saved as image_<id>.png, with no other loading here.
                case rfbImageUpload:
                    this.pausePingTimer();
                    ByteBuffer payload = this.readPacket(this.in, header);
                    Struct.Image imageHeader = new Struct.Image();
                    imageHeader.id = payload.getInt();
                    imageHeader.dataSize = payload.getInt();
                    imageHeader.data = newBuffer(imageHeader.dataSize);
                    Sockets.readFromServer(in, imageHeader.data);
                    String imageName = "image_" + imageHeader.id + ".png";
                    this.saveMedia(imageName, imageHeader);
                    this.resumePingTimer();
                    break;
                // The cached pages are updated before the event is posted, so later getPage calls
                // already carry the new image id.
                case rfbSetButtonImage:
                    payload = this.readPacket(this.in, header);
                    int buttonID = payload.getInt();
                    int imageId = payload.getInt();
                    this.updateButtonInPages(buttonID, imageId);
                    TalismanBusProvider.INSTANCE.BUS.post(new UpdateButtonImageEvent(buttonID, imageId));
                    break;
                case rfbSetButtonLabel:
                    payload = this.readPacket(this.in, header);
                    buttonID = payload.getInt();
                    // The length is given in UTF-16 characters
                    byte[] labelBytes = readFromPayload(payload, (long) payload.getInt() * 2);
                    String label = new String(labelBytes, StandardCharsets.UTF_16LE);
                    this.updateButtonLabelInPages(buttonID, label);
                    TalismanBusProvider.INSTANCE.BUS.post(new UpdateToolBarEvent(buttonID, label));
                    break;
                case rfbPlaySound:
                    payload = this.readPacket(this.in, header);
                    int soundID = payload.getInt();
                    // Only the byte value 1 selects infinite looping; any other value passes
                    // false.
                    boolean infiniteLoop = payload.get() == (byte) 1;
                    this.soundPlayer.playSound(soundID, infiniteLoop);
                    break;
                // The body is skipped. Pings start only from this point, and a video worker that
                // failed to connect is reported as a failure with a bare Exception, while this
                // loop keeps listening.
                case rfbConnectionReady:
                    this.skipPacket(this.in, header);
                    Log.d(TAG, "Connection Ready!");
                    this.startPingTimer();
                    if (!videoStreamThread.isConnected()) {
                        TalismanBusProvider.INSTANCE.BUS.post(new ConnectionFailedEvent(new Exception()));
                    } else {
                        TalismanBusProvider.INSTANCE.BUS.post(new ConnectionReadyEvent());
                    }
                    break;
                case rfbUpdateToolBar:
                    // Nothing is read beyond the header for this type.
                    TalismanBusProvider.INSTANCE.BUS.post(new UpdateToolBarEvent());
                    break;
                case rfbUpdateTopStatusBar:
                    payload = this.readPacket(this.in, header);
                    // The length is given in UTF-16 characters
                    int nbCharacter = payload.getInt();
                    // Text is parsed as XML into a Text model from the UTF-16LE bytes inside the
                    // packet.
                    byte[] textBytes = readFromPayload(payload, (long) nbCharacter * 2);
                    String textXml = new String(textBytes, StandardCharsets.UTF_16LE);
                    Text topStatusBar = TalismanXmlParser.parseText(new StringReader(textXml));
                    TalismanBusProvider.INSTANCE.BUS.post(new UpdateTopStatusBarEvent(topStatusBar));
                    break;
                case rfbUpdateStatusBar:
                    // Unlike the top status bar, the length here is in bytes and the XML is read
                    // from the stream after the packet, not from the packet itself.
                    payload = this.readPacket(this.in, header);
                    byte[] xmlBuf = newBuffer(payload.getInt());
                    Sockets.readFromServer(in, xmlBuf);
                    String statusBarXml = new String(xmlBuf, StandardCharsets.UTF_16LE);
                    StatusBar statusBar = TalismanXmlParser.parseStatusBar(new StringReader(statusBarXml));
                    TalismanBusProvider.INSTANCE.BUS.post(new UpdateStatusBarEvent(statusBar));
                    break;
                case rfbShowAlert:
                    // The fixed part comes from the packet. Then the stream carries an int length
                    // and UTF-16LE message, followed by an int length and UTF-16LE title for each
                    // of nbButtons buttons. A negative length makes newBuffer throw, which ends
                    // the session as a lost connection.
                    payload = this.readPacket(this.in, header);
                    Struct.Alert alertStruct = new Struct.Alert(payload);
                    xmlBuf = newBuffer(Sockets.readIntFromServer(this.in));
                    Sockets.readFromServer(this.in, xmlBuf);
                    alertStruct.message = new String(xmlBuf, StandardCharsets.UTF_16LE);
                    for (int i =0; i < alertStruct.nbButtons; i++) {
                        xmlBuf = newBuffer(Sockets.readIntFromServer(this.in));
                        Sockets.readFromServer(this.in, xmlBuf);
                        alertStruct.addButton(new String(xmlBuf, StandardCharsets.UTF_16LE));
                    }
                    TalismanBusProvider.INSTANCE.BUS.post(new ShowAlertEvent(Alert.valueOf(alertStruct)));
                    break;
                case rfbDismissAlert:
                    payload = this.readPacket(this.in, header);
                    int alertId = payload.getInt();
                    // Only the event is posted; the page cache is not touched.
                    TalismanBusProvider.INSTANCE.BUS.post(new DismissAlertEvent(alertId));
                    break;
                case rfbSendPages: {
                    // Braces scope these locals to this case. The packet holds a one-byte flag and
                    // the byte length of the XML, which follows on the stream.
                    ByteBuffer byteBuffer = this.readPacket(this.in, header);
                    byte isProvisional = byteBuffer.get();
                    int len = byteBuffer.getInt();
                    byte[] buf = newBuffer(len);
                    Sockets.readFromServer(this.in, buf);
                    ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                    UnicodeBOMInputStream ubomis = new UnicodeBOMInputStream(bais);
                    // If the XML starts with a byte order mark, buf is replaced by the bytes after
                    // it: a length of 100 with a 2-byte mark leaves 98 bytes to decode.
                    int skipped = ubomis.getBOM().getBytes().length;
                    if(skipped > 0) {
                        buf = new byte[len - skipped];
                        ubomis.skipBOM().read(buf);
                    }
                    String xml = new String(buf, StandardCharsets.UTF_16LE);
                    List<Page> receivedPages = TalismanXmlParser.parsePages(new StringReader(xml));
                    // Each received page replaces any cached page with the same id before the
                    // whole list is posted.
                    for (Page p : receivedPages) {
                        this.pages.put(p.getId(), p);
                        Log.i("PolyWorks", "pageid:"+p.getId() +" updated");
                    }
                    TalismanBusProvider.INSTANCE.BUS.post(new NewPagesEvent(receivedPages));
                    break;
                }
                case rfbClosePage:
                    payload = this.readPacket(this.in, header);
                    int pageID = payload.getInt();
                    TalismanBusProvider.INSTANCE.BUS.post(new ClosePageEvent(pageID));
                    break;
                case rfbChangeSetting:
                    // The fixed part gives ids and the byte size of the value, whose UTF-16LE text
                    // follows on the stream. The cached page's parameter is updated before the
                    // event is posted.
                    payload = this.readPacket(this.in, header);
                    Struct.Setting struct = new Struct.Setting(payload);
                    byte[] structPayload = newBuffer(struct.stringByteSize);
                    Sockets.readFromServer(in, structPayload);
                    struct.setValue(new String(structPayload, StandardCharsets.UTF_16LE));
                    Setting setting = Setting.valueOf(struct);
                    this.updateSettings(setting);
                    TalismanBusProvider.INSTANCE.BUS.post(new SettingsUpdatedEvent(setting));
                    break;
                case rfbShowPage:
                    // The packet gives the page id, a saved-page mode and a sub-page index.
                    payload = this.readPacket(this.in, header);
                    pageID = payload.getInt();
                    int savedPage = payload.getInt();
                    int subPageIndex = payload.getInt();
                    SavedPage savedPageType = SavedPage.valueOf(savedPage);
                    // In the two saved modes, the last page displayed for this server type
                    // replaces the requested one, but only if it is not -1 and the page exists.
                    // For example, a request for page 7 with a stored id of 12 shows 12, while a
                    // stored -1 keeps 7.
                    if (savedPageType == SavedPage.SavedModePage || savedPageType == SavedPage.SavedNavigationPage) {
                        TalismanSharedPreferences talismanSharedPreferences = new TalismanSharedPreferences(context);
                        int lastPageId = 0;
                        if (savedPageType == SavedPage.SavedModePage) {
                            lastPageId = talismanSharedPreferences.getLastDisplayedModePage(serverData.getType());
                        } else if (savedPageType == SavedPage.SavedNavigationPage) {
                            lastPageId = talismanSharedPreferences.getLastDisplayedPage(serverData.getType());
                        }
                        if (lastPageId != -1 && isPageExisting(lastPageId)) {
                            pageID = lastPageId;
                        }
                    }

                    // The existence and popover checks look the page up in
                    // TalismanServer.INSTANCE, not in this thread's own page cache.
                    if (isPageExisting(pageID)) {
                        if (isPopover(pageID)) {
                            Log.e(TAG, "Show popover :" + pageID + " subpageid: " +subPageIndex);
                            TalismanBusProvider.INSTANCE.BUS.post(new ShowPopOverPageEvent(pageID));
                        } else {
                            Log.e(TAG, "Show page :" + pageID + " subpageid: " +subPageIndex);
                            TalismanBusProvider.INSTANCE.BUS.post(new ShowPageEvent(pageID, subPageIndex));
                        }
                    } else {
                        Log.e(TAG, "Skipping show page :" + pageID + " subpageid: " +subPageIndex + " (page doesn't exist)");
                    }
                    // Posted on every show request, even when the page was skipped.
                    TalismanBusProvider.INSTANCE.BUS.post(new ActivityIndicatorUpdateEvent(false));
                    break;
                case rfbSetServerInfo:
                    // The XML bytes follow on the stream and are decoded with the platform default
                    // charset, unlike the UTF-16LE used by most other messages. The info is merged
                    // into serverData and saved as the last connected project.
                    payload = this.readPacket(this.in, header);
                    xmlBuf = newBuffer(payload.getInt());
                    Sockets.readFromServer(in, xmlBuf);
                    String serverInfoXml = new String(xmlBuf);
                    ServerInfo serverInfo = TalismanXmlParser.parseServerInfo(new StringReader(serverInfoXml));
                    serverData.updateInfo(serverInfo);
                    TalismanSharedPreferences talismanSharedPreferences = new TalismanSharedPreferences(context);
                    talismanSharedPreferences.updateLastConnectedProject(serverInfo);
                    TalismanBusProvider.INSTANCE.BUS.post(new UpdateServerInfoEvent(serverInfo));
                    break;
                case rfbSetRegionFormat:
                    // This XML lies inside the packet and is UTF-8. Only its decimal separator is
                    // kept, saved under region_format_key.
                    payload = this.readPacket(this.in, header);
                    byte[] xmlBytes = readFromPayload(payload, payload.getInt());
                    String regionFormatXml = new String(xmlBytes, StandardCharsets.UTF_8);
                    RegionFormat regionFormat = TalismanXmlParser.parseRegionFormat(new StringReader(regionFormatXml));
                    talismanSharedPreferences = new TalismanSharedPreferences(context);
                    talismanSharedPreferences.saveString(context.getString(R.string.region_format_key), regionFormat.getDecimalSeparator());
                    break;
                case rfbDisconnectClient:
                    // With a length of 0 or more, the message is read and shown as an alert before
                    // closing; with a negative length, the projects list is requested after
                    // closing. closeConnection clears running, so the loop returns normally and no
                    // ConnectionLostEvent is posted.
                    payload = this.readPacket(this.in, header);
                    // A negative length means there is no message to show
                    int messageLength = payload.getInt();
                    if (messageLength >= 0) {
                        byte[] msgBuffer = new byte[messageLength];
                        Sockets.readFromServer(this.in, msgBuffer);
                        String errorMessage = new String(msgBuffer, StandardCharsets.UTF_16LE);
                        Alert disconnectionAlert = Alert.DisconnectionErrorAlert(context.getString(R.string.UIString_9), errorMessage);
                        TalismanBusProvider.INSTANCE.BUS.post(new ShowAlertEvent(disconnectionAlert));
                    }
                    this.closeConnection();
                    if (messageLength < 0) {
                        TalismanBusProvider.INSTANCE.BUS.post(new ShowProjectsListEvent());
                    }
                    break;
                case rfbSetLanguage:
                    payload = this.readPacket(this.in, header);
                    // The raw byte goes into serverData and the mapped language code into
                    // preferences.
                    byte languageByte = payload.get();
                    TalismanLanguage language = TalismanLanguage.valueOf(languageByte);
                    // The screens take the server's language from its data, so it changes there too.
                    this.serverData.language = languageByte;
                    TalismanSharedPreferences preferences = new TalismanSharedPreferences(context);
                    preferences.saveLanguage(language.getCode());
                    break;
                case rfbSetActivityIndicator:
                    payload = this.readPacket(this.in, header);
                    // Only the byte value 1 turns the indicator on.
                    this.activityIndicator = payload.get() == (byte) 1;
                    TalismanBusProvider.INSTANCE.BUS.post(new ActivityIndicatorUpdateEvent(this.activityIndicator));
                    break;
                default:
                    // Unknown types are still read and discarded, using the size from the header,
                    // so the stream stays aligned with the next header.
                    int packetSize = this.getPacketSize(header);
                    Log.e(TAG, msgTypeErrorMessage + msgType + "] packet size: " + packetSize);
                    byte[] packet = newBuffer(packetSize);
                    Sockets.readFromServer(this.in, packet);
            }
        }
    }

    /**
     * Lengths come from the server. A negative one would otherwise raise
     * NegativeArraySizeException; here it becomes an IOException, which ends the session as a lost
     * connection or a failed connection, depending on when it happens.
     */
    private static byte[] newBuffer(int size) throws IOException {
        if (size < 0) {
            throw new IOException("Invalid data size: " + size);
        }
        return new byte[size];
    }

    /**
     * Takes a long so callers can pass doubled UTF-16 counts without overflow. Since size is
     * checked to be at most remaining(), which is an int, the cast below cannot lose bits.
     */
    private static byte[] readFromPayload(ByteBuffer payload, long size) throws IOException {
        if (size < 0 || size > payload.remaining()) {
            throw new IOException("Invalid data size: " + size);
        }
        byte[] bytes = new byte[(int) size];
        payload.get(bytes);
        return bytes;
    }

    /**
     * Finds the matching group and then the matching parameter by id, and sets every match. For a
     * page id that is not cached, getPage returns Page.emptyPage, so the cache is left unchanged.
     */
    private void updateSettings(Setting setting) {
        Page page = this.getPage(setting.getPageId());
        if (page != null) {
            int groupID = setting.getGroupId();
            for (Page.Group group : page.getGroups()) {
                if (group.getId() == groupID) {
                    int paramID = setting.getParamId();
                    for (Page.Group.Parameter parameter : group.getParameters()) {
                        if (parameter.getId() == paramID) {
                            parameter.setValue(setting.getValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * Searches every cached page, in both the main and the toolbar buttons, so a button id that
     * appears in several pages is relabeled everywhere.
     */
    private void updateButtonLabelInPages(int buttonID, String buttonLabel) {
        for(Page page : this.pages.values()) {
            for (Button button : page.getButtons().getButtons()) {
                if (button.getId() == buttonID) {
                    button.setLabel(buttonLabel);
                }
            }
            for (Button button : page.getToolBarButtons().getButtons()) {
                if (button.getId() == buttonID) {
                    button.setLabel(buttonLabel);
                }
            }
        }
    }

    /**
     * Same walk as the label update, but it sets the image id.
     */
    private void updateButtonInPages(int buttonID, int imageID) {
        for(Page page : this.pages.values()) {
            for (Button button : page.getButtons().getButtons()) {
                if (button.getId() == buttonID) {
                    button.setImageId(imageID);
                }
            }
            for (Button button : page.getToolBarButtons().getButtons()) {
                if (button.getId() == buttonID) {
                    button.setImageId(imageID);
                }
            }
        }
    }

    /**
     * Uses the page held by TalismanServer.INSTANCE; an unknown id counts as not a popover.
     */
    private boolean isPopover(int pageId) {
        Page page = TalismanServer.INSTANCE.getPage(pageId);
        return page != null && page.getType().equals(Page.Type.POPOVER);
    }

    private boolean isPageExisting(int pageId) {
        return TalismanServer.INSTANCE.getPage(pageId) != null;
    }

    /**
     * Null until initializeServer has parsed the server's first XML message.
     */
    public ServerData getServerData() {
        return this.serverData;
    }

    /**
     * The video worker reads from the already connected video socket on a plain thread of its own.
     */
    private void startVideoStream(Socket socket) {
        this.videoStreamThread = new VideoStreamThread(socket);
        new Thread(this.videoStreamThread).start();
    }

    /**
     * Writes to app-private internal storage and replaces any earlier file with the same name;
     * try-with-resources closes the stream even if the write fails.
     */
    private void saveMedia(String name, Struct.Media media) throws IOException {
        try (FileOutputStream fos = this.context.openFileOutput(name, Context.MODE_PRIVATE)) {
            fos.write(media.data);
        }
        Log.i(TAG, "File " + name + " saved.");
    }

    /**
     * Resolves the path of the file saveMedia just wrote, so it must be called after saveMedia.
     */
    private void loadSound(String name, Struct.Media sound) {
        this.soundPlayer.loadSound(this.context.getFileStreamPath(name), sound.id);
    }

    /**
     * The server expects this order: version exchange, then the client's XML, then the server's
     * data. Clearing pages first keeps nothing from an earlier session.
     */
    private void initializeConnection() throws IOException, XmlPullParserException, InvalidServerVersionException {
        this.pages.clear();
        this.negotiateProtocol();
        this.initializeClient();
        this.initializeServer();
    }

    private void initializeServer() throws IOException, XmlPullParserException {
        // An int length followed by that many XML bytes, decoded with the platform default
        // charset.
        byte[] xmlBuffer = newBuffer(Sockets.readIntFromServer(this.in));
        Sockets.readFromServer(this.in, xmlBuffer);
        this.serverData = TalismanXmlParser.parseServerData(new StringReader(new String(xmlBuffer)));
    }

    private void initializeClient() throws IOException {
        String clientXml = TalismanXMLBuilder.buildClientToServerInitXML(this.context);
        // The length sent is the byte count of the XML in the platform default charset, written
        // before the XML itself.
        Sockets.writeExact(this.out, clientXml.getBytes().length);
        Sockets.writeExact(this.out, clientXml);
    }

    // The server version arrives inside a text string; letters and whitespace are stripped before parsing
    private void negotiateProtocol() throws IOException, InvalidServerVersionException {
        // After stripping, the text must split on dots into three integers; for example, what
        // remains as "1.4.0" gives 1, 4 and 0.
        byte[] buffer = new byte[PROTOCOL_VERSION_MESSAGE];
        Sockets.readFromServer(this.in, buffer);
        String dataString = new String(buffer);
        dataString = dataString.replaceAll("[A-Za-z\\s]", "");
        String[] version = dataString.split("\\.");
        TalismanProtocolVersion serverVersion = new TalismanProtocolVersion(Integer.valueOf(version[0]),Integer.valueOf(version[1]),Integer.valueOf(version[2]));
        // Only a major version of 1 with a minor version below 3 is rejected: 1.2.x fails, while
        // 1.3.0 and any other major pass.
        if (serverVersion.getMajor() == 1 && serverVersion.getMinor() < 3) {
            throw new InvalidServerVersionException(context.getString(R.string.ErrorString_6));
        }

        // The client's version is answered only after the server's version has been accepted,
        // ending with a newline.
        Sockets.writeExact(this.out, this.clientVersion.toString());
        Sockets.writeExact(this.out, "\n");
    }

    /**
     * The timer runs only when both interval and count are positive. Each tick sends a ping and
     * raises the retry count until the count goes above ping.count. Starting from zero with count
     * 3, four unanswered pings go out one interval apart, and the fifth tick shows the alert and
     * closes the session. A failed send is only printed, but the count still rises, so a dead
     * socket also ends at the limit.
     */
    private void startPingTimer() {
        if (this.serverData.ping.interval > 0 && this.serverData.ping.count > 0) {
            pingTimerRunnable = new Runnable() {
                @Override
                public void run() {
                    if (serverData.ping.getRetriesCount() > serverData.ping.count) {

                        Resources res = context.getResources();
                        Alert disconnectionAlert = Alert.DisconnectionErrorAlert(res.getString(R.string.UIString_9),res.getString(R.string.ErrorString_5));
                        TalismanBusProvider.INSTANCE.BUS.post(new ShowAlertEvent(disconnectionAlert));
                        ConnectAndListenThread.this.stopPingTimer();
                        ConnectAndListenThread.this.closeConnection();
                    } else {
                        serverData.ping.incrementRetriesCount();
                        try {
                            sendPingMessage(); // Throws an exception on failure
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.postDelayed(this, serverData.ping.interval);
                    }
                }
            };

            // The first tick is posted without delay; later ticks reschedule themselves.
            handler.post(pingTimerRunnable);
        }
    }

    /**
     * Nulling the runnable makes pausePingTimer and resumePingTimer do nothing until
     * startPingTimer creates a new one.
     */
    private void stopPingTimer() {
        if (this.pingTimerRunnable != null) {
            this.handler.removeCallbacks(this.pingTimerRunnable);
            this.pingTimerRunnable = null;
        }
    }

    /**
     * Keeps the runnable so resumePingTimer can post it again, one full interval later.
     */
    private void pausePingTimer() {
        if (this.pingTimerRunnable != null) {
            this.handler.removeCallbacks(this.pingTimerRunnable);
        }
    }

    private void resumePingTimer() {
        if (this.pingTimerRunnable != null) {
            this.handler.postDelayed(this.pingTimerRunnable, this.serverData.ping.interval);
        }
    }

    /**
     * Every send method is synchronized on this object, so bytes of messages sent from different
     * threads cannot interleave on the shared output stream.
     */
    private synchronized void sendPingMessage() throws IOException {
        if (this.running) {
            Rfb.RfbPingServerMsg msg = new Rfb.RfbPingServerMsg();
            Sockets.writeExact(this.out, msg.getBytes());
        }
    }

    /**
     * Returns a copy, so callers cannot change the cache; the order follows the HashMap and is not
     * defined.
     */
    public List<Page> getPages() {
        return new ArrayList<>(this.pages.values());
    }

    /**
     * Never returns null: ids missing from the cache get a Page.emptyPage built from the context.
     */
    public Page getPage(int pageID) {
        Page page = this.pages.get(pageID);
        return page == null ? Page.emptyPage(this.context) : page;
    }

    public synchronized void sendAccelerometerEvent(double x, double y, double z) throws IOException {
        if (this.running) {
            Rfb.RfbAccelerometerEventMsg msg = new Rfb.RfbAccelerometerEventMsg();
            msg.x = x;
            msg.y = y;
            msg.z = z;
            Sockets.writeExact(this.out, msg.getBytes());
        }
    }

    public synchronized void sendCompassEvent(double magneticHeading, double trueHeading) throws IOException {
        if (this.running) {
            Rfb.RfbCompassEventMsg msg = new Rfb.RfbCompassEventMsg();
            msg.trueHeading = trueHeading;
            msg.magneticHeading = magneticHeading;
            Sockets.writeExact(this.out, msg.getBytes());
        }
    }

    /**
     * The coordinates are shorts here, while pan gestures send ints.
     */
    public synchronized void sendTapGesture(int pageID, short x, short y) throws IOException {
        if (this.running) {
            Rfb.RfbTapEventMsg msg = new Rfb.RfbTapEventMsg();
            msg.pageId = pageID;
            msg.x = x;
            msg.y = y;
            Sockets.writeExact(this.out, msg.getBytes());
        }
    }

    /**
     * The gesture state goes out as a single byte taken from its numeric value.
     */
    public synchronized void sendPanGesture(int pageID, int x, int y, Struct.GestureState state) throws IOException {
        if (this.running) {
            Rfb.RfbPanEventMsg msg = new Rfb.RfbPanEventMsg();
            msg.pageId = pageID;
            msg.x = x;
            msg.y = y;
            msg.state = (byte) state.getValue();
            Sockets.writeExact(this.out, msg.getBytes());
        }
    }

    public synchronized void sendPinchAndRotateGesture(int pageID, float scale, float rotation, Struct.GestureState state) throws IOException {
        if (this.running) {
            Rfb.RfbPinchRotateEventMsg msg = new Rfb.RfbPinchRotateEventMsg();
            msg.pageId = pageID;
            msg.scale = scale;
            msg.rotation = rotation;
            msg.state = (byte) state.getValue();
            Sockets.writeExact(this.out, msg.getBytes());
        }
    }

    public synchronized void sendButtonTouchEvent(int buttonID) throws IOException {
        if (this.running) {
            Rfb.RfbButtonTouchedEventMsg msg = new Rfb.RfbButtonTouchedEventMsg();
            msg.buttonId = buttonID;
            Sockets.writeExact(this.out, msg.getBytes());
        }
    }

    public synchronized void sendAlertButtonTouchEvent(int buttonIndex, int alertID) throws IOException {
        if (this.running) {
            Rfb.RfbAlertButtonTouchEventMsg msg = new Rfb.RfbAlertButtonTouchEventMsg();
            msg.buttonIndex = buttonIndex;
            msg.alertId = alertID;
            Sockets.writeExact(this.out, msg.getBytes());
        }
    }

    /**
     * Width and height are cast to short, so they must fit in 16 bits. The high-resolution flag
     * comes from preferences and forceUpdate is sent as 1 or 0.
     */
    public synchronized void sendViewSizeEvent(int pageID, int width, int height, Struct.Orientation orientation, boolean forceUpdate) throws IOException {
        if (this.running) {
            TalismanSharedPreferences sharedPreferences = new TalismanSharedPreferences(context);
            Rfb.RfbSetViewSizeEventMsg viewSizeMessage = new Rfb.RfbSetViewSizeEventMsg();
            viewSizeMessage.sendUpdateMsg = forceUpdate ? (byte) 1 : (byte) 0;
            viewSizeMessage.orientation = orientation;
            viewSizeMessage.highResolution = (byte) sharedPreferences.getHighResolutionIntValue();
            viewSizeMessage.width = (short) width;
            viewSizeMessage.height = (short) height;
            viewSizeMessage.pageId = pageID;
            Sockets.writeExact(this.out, viewSizeMessage.getBytes());
        }
    }

    /**
     * Exactly "true" and "false" are sent as "on" and "off"; other values pass unchanged. The
     * header carries the byte length of the UTF-16LE value, such as 4 for "on", and the value
     * bytes follow it.
     */
    public synchronized void sendNewSettingValue(int pageID, int groupID, int paramID, String value) throws IOException {
        if (this.running) {
            Rfb.RfbSettingChangeEventMsg settingChangeMessage = new Rfb.RfbSettingChangeEventMsg();
            settingChangeMessage.pageId = pageID;
            settingChangeMessage.groupId = groupID;
            settingChangeMessage.parameterId = paramID;
            if (value.equals(String.valueOf(true))) {
                value = "on";
            } else if(value.equals(String.valueOf(false))){
                value = "off";
            }
            byte[] valueBytes = value.getBytes(StandardCharsets.UTF_16LE);
            settingChangeMessage.length = valueBytes.length;
            Sockets.writeExact(this.out, settingChangeMessage.getBytes());
            Sockets.writeExact(this.out, valueBytes);
        }
    }

    /**
     * Sent only when the page's count is 0, which then becomes 1; a second show without a hide in
     * between is logged and sends nothing.
     */
    public synchronized void sendPageShownEvent(int pageID) throws IOException {
        if (this.running) {
            Integer count = this.pageShownAndHiddenCount.get(pageID);
            if (count == null) {
                count = 0;
            }
            if (count == 0) {
                this.pageShownAndHiddenCount.put(pageID, ++count);
                Rfb.RfbPageShownEventMsg pageShownEventMessage = new Rfb.RfbPageShownEventMsg();
                pageShownEventMessage.pageId = pageID;
                Log.i(TAG, "sendPageShownEvent, value: " + pageID);
                Sockets.writeExact(this.out, pageShownEventMessage.getBytes());
            } else {
                Log.e(TAG, "missed sendPageShownEvent, value: " + pageID);
            }
        }
    }

    /**
     * Sent only after a matching shown event, bringing the count back to 0; a hide without a prior
     * show is logged and dropped.
     */
    public synchronized void sendPageHiddenEvent(int pageID) throws IOException {
        if (this.running) {
            Integer count = this.pageShownAndHiddenCount.get(pageID);
            if (count != null && count > 0) {
                this.pageShownAndHiddenCount.put(pageID, --count);
                Rfb.RfbPageHiddenEventMsg pageHiddenEventMessage = new Rfb.RfbPageHiddenEventMsg();
                pageHiddenEventMessage.pageId = pageID;
                Log.e(TAG, "sendPageHiddenEvent, value: " + pageID);
                Sockets.writeExact(this.out, pageHiddenEventMessage.getBytes());
            } else {
                Log.e(TAG, "missed sendPageHiddenEvent, value: " + pageID);
            }
        }
    }

    /**
     * The client message type is taken from the data type's numeric value. The header holds the
     * byte length of the UTF-16LE data that follows.
     */
    public synchronized void sendXmlData(String data, TalismanXMLDataMessageType messageType) throws IOException {
        if (this.running) {
            Rfb.RfbDataMsg rfbDataMessage = new Rfb.RfbDataMsg();
            rfbDataMessage.header.type = TalismanClientMessageType.valueOf(messageType.getValue());
            byte[] dataBytes = data.getBytes(StandardCharsets.UTF_16LE);
            rfbDataMessage.length = dataBytes.length;
            Sockets.writeExact(this.out, rfbDataMessage.getBytes());
            Sockets.writeExact(this.out, dataBytes);
        }
    }

    public synchronized void sendBackToPage(int pageID) throws IOException {
        if (this.running) {
            Rfb.RfbBackToPageEvent rfbBackToPageMessage = new Rfb.RfbBackToPageEvent();
            rfbBackToPageMessage.pageId = pageID;
            Sockets.writeExact(this.out, rfbBackToPageMessage.getBytes());
        }
    }

    /**
     * Only the item id is sent, in one fixed-size message.
     */
    public synchronized void sendItemTouchEvent(int itemId) throws IOException {
        if (this.running) {
            Rfb.RfbItemTouchEventMsg rfbItemTouchEventMsg = new Rfb.RfbItemTouchEventMsg();
            rfbItemTouchEventMsg.itemId = itemId;
            Sockets.writeExact(this.out, rfbItemTouchEventMsg.getBytes());
        }
    }

    /**
     * Sends two messages in a row: the full settings with globalUpdate 1, then only the changed
     * setting with globalUpdate 0. The same message object is reused, so its length and flag are
     * overwritten before the second write.
     */
    public synchronized void sendClientSettingsChangedEvent(TalismanClientSettingType clientSetting) throws IOException {
        if (this.running) {
            Rfb.RfbClientSettingsMsg clientSettingsMsg = new Rfb.RfbClientSettingsMsg();
            TalismanSharedPreferences sharedPreferences = new TalismanSharedPreferences(context);
            String allSettingsXML = TalismanXMLBuilder.buildClientSettingXML(sharedPreferences, TalismanClientSettingType.allSettings);
            byte[] settingBytes = allSettingsXML.getBytes(StandardCharsets.UTF_16LE);
            clientSettingsMsg.length = settingBytes.length;
            clientSettingsMsg.globalUpdate = 1;
            Sockets.writeExact(this.out, clientSettingsMsg.getBytes());
            Sockets.writeExact(this.out, settingBytes);

            String clientSettingXML = TalismanXMLBuilder.buildClientSettingXML(sharedPreferences, clientSetting);
            byte[] changedSettingsBytes = clientSettingXML.getBytes(StandardCharsets.UTF_16LE);
            clientSettingsMsg.length = changedSettingsBytes.length;
            clientSettingsMsg.globalUpdate = 0;
            Sockets.writeExact(this.out, clientSettingsMsg.getBytes());
            Sockets.writeExact(this.out, changedSettingsBytes);
        }
    }
}
