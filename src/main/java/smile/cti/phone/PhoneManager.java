package smile.cti.phone;

import com.smile.telephony.CTIPort;
import com.smile.telephony.CallInfo;
import com.smile.telephony.Port;
import com.smile.telephony.PortEventListener;
import com.smile.telephony.ResourceManager;
import com.smile.telephony.sip.SipDevice;
import com.smile.telephony.sip.SipPort;

import java.io.File;
import java.io.OutputStream;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import smile.cti.client.PbxServiceManager;
import smile.cti.client.ServiceManager;
import smile.util.ConnectionInfo;
import smile.util.MimeMessage;
import smile.util.ResourceStore;

/**
 * The SIP phone manager class. This class manages lines state and SIP events.
 *
 */
public class PhoneManager implements com.smile.telephony.DeviceListener {
  private ServiceManager service;
  private ResourceManager manager;
  private PhoneDevice device;
  private Lines lines;
  
  private CTIPort conferenceChannel;
  private Line conferenceLine;
  
  private ConnectionInfo connectionInfo;
  private String trunkid,userid;
  private boolean running,selfcall,callWaiting,connecting,reconnecting,localConferenceMode;
  private int autoanswerMode;
  
  private boolean pushcall;
  
  private Vector iplines,phoneLines;
  private HashMap trunks=new HashMap();
  private HashSet registrations=new HashSet();
  private long lastConnectTrial;

  
  public static final String CC_LAYOUT_TYPE="<layout_type>"; 
  public static final String CC_LAYOUT_MODE="<layout_mode>"; 
  public static final String CC_ROOT_VIEW="<root_view>"; 
  public static final String CC_GET_ACTIONS="<get_actions>"; 
  public static final String CC_SELECT_ACTION="<select_action>"; 
  public static final String CC_SELECT_ROOT="<select_root>"; 
  public static final String CC_RETURN_VALUE="<return_value>"; 
  public static final String CC_BITRATE="<bitrate>"; 
  


  /**
  * Constructor.
  * @param service the service manager
  * @exception Exception if lines not available
  */
  public PhoneManager(ServiceManager service) throws Exception {
    this.service=service;
    localConferenceMode=service.getLocalConferenceMode();
    manager=new ResourceManager(service.getClass().getName());//create CTI ports
    CTIPort[] ports=(CTIPort[])manager.getPortDrivers();
    if(ports==null)throw new Exception("Channels not available");
    iplines=new Vector();
    phoneLines=new Vector();
    for(int i=0;i<ports.length;i++){
      Port port=ports[i].getPort();
      if(port instanceof SipPort)iplines.addElement(ports[i]);
      else if(port instanceof PhoneLine){
        device=((PhoneLine)port).getDevice();
        phoneLines.addElement(ports[i]);
      }
    }
    lines=new Lines(device);
    Vector chans=device.getLineChannels();
    for(int i=0;i<chans.size();i++){//create lines;
      PhoneLine phoneLine=(PhoneLine)chans.elementAt(i);
      phoneLine.setConferenceMode(localConferenceMode);
      String lineName=phoneLine.getName();
      Line line=new Line(lineName,service.createLinePane(lineName,device));
      lines.addLine(line);
    }
    for(int i=0;i<phoneLines.size();i++){
      CTIPort channel=(CTIPort)phoneLines.elementAt(i);
      channel.setPortEventListener(new PhoneListener(channel));
    }
    for(int i=0;i<iplines.size();i++){
      CTIPort channel=(CTIPort)iplines.elementAt(i);
      channel.setPortEventListener(new IPListener(channel));
    }
    SipDevice.setDeviceListener(this);
  }
 /**
 * Closes all audio lines.
 */
  public void closeAudioLines(){
    device.closeAudioLines(); 
  }
 /**
 * Resets audio line.
 * @exception Exception if line is not accessible
 */
 public void resetAudioLines() throws Exception {
   device.resetAudioLines(); 
  }
 /**
 * Returns phone device.
 * @return phone device
 */
  public PhoneDevice getDevice() {
    return device; 
  }
 /**
 * Returns phone lines pool.
 * @return phone lines pool
 */
  public Lines getLines() {
    return lines; 
  }
  /**
  * Changes line to autoconnect state.
  */
  public void setAutoconnect(String lineName) {
    Line line=lines.getLine(lineName);
    if(line!=null)line.setAutoconnect();
  }
 /**
 * Clears all lines.
 */
  public void clearLines() {
    lines.clearLines(); 
  }
  /**
   * Registers user of the SIP phone.
   * @param connectionInfo the connection string for the SIP registration.
   * @exception Exception if registration is not successful
   */
  public void register(ConnectionInfo connectionInfo) throws Exception {
    this.connectionInfo=connectionInfo;
    register();
  }
 /**
 * Registers user in IP phone system.
 */
  public void register() throws Exception {
   try{ 
    connecting=true;
    lastConnectTrial=System.currentTimeMillis();
    trunkid=SipDevice.doRegistration(connectionInfo.getParameters(),true);
    userid=SipDevice.getRegisteredUsername();
    if(userid==null)throw new Exception("userid is null");
    running=true;reconnecting=false;connecting=false;
    service.userRegistered(SipDevice.getRemoteSecret());
   }
   catch(Throwable e){
     connecting=false;
     throw e;
   }  
    toLog("REGISTER userid="+userid);
  }
 /**
 * Returns Registration connection information
 * @return Registration connection information
 */
  public ConnectionInfo getConnectionInfo() {
    return connectionInfo; 
  }
 /**
 * Sets registration password changed in the process of digest authenticating
 * @param pass the new password 
 */
  public void setRegistrationPassword(String pass) {
    SipDevice.setRegistrationPassword(pass);
    connectionInfo.setPassword(pass);
  }
 /**
 * Unregisters user in IP phone system.
 */
  public void unregister(boolean unreg) {
    running=false;
    connecting=false;
    SipDevice.cancelRegistration(unreg); 
  }
  /** 
  * The method to make a reconnection to the SIP server
  */
  public void reconnect() {
    toLog("reconnect: connecting="+connecting+" reconnecting="+reconnecting);
    if(!reconnecting)
      SipDevice.cancelRegistration(false);
    else synchronized(this){
      notify();
    }
  }
  /** 
  * Checks if the trying to reconnect
  * @return true if the trying to reconnect
  */
  public boolean isConnecting() {
    long diff=System.currentTimeMillis()-lastConnectTrial;
    toLog("isConnecting: connecting="+connecting+" reconnecting="+reconnecting+" diff="+diff);
    if(connecting)return diff<60000;  
    if(reconnecting){
      synchronized(this){notify();}
      return true;
    }
    return false;
  }
  /** 
  * Checks if the reconnecting state
  * @return true if the reconnecting state
  */
  public boolean isReconnecting() {
    toLog("isReconnecting="+reconnecting);
    return reconnecting;
  }
 /**
 * Tries to make a reconnection to SIP server. Blocks until the attempt
 * is successful or aborted.
 * @return true if the connection is OK
 */
 public boolean tryReconnect(){
    toLog("tryReconnect reconnecting="+reconnecting);
    if(reconnecting)return false;
    reconnecting=true;running=true;
    boolean registered=false;
    synchronized(this){
      try{wait(500);}catch(InterruptedException e){}
    }
    while(running && reconnecting){
      try{
        register();
        registered=true;
        break;
      }
      catch(Exception e){
        toLog("tryReconnect "+e+" running="+running+" reconnecting="+reconnecting);
        String err=e.getMessage();
        if("Forbidden".equals(err)){
          if(service instanceof PbxServiceManager)service.onError(err);
          else service.onExit(true,false);
          reconnecting=false;
          return false;
        }    
        if(!running || !reconnecting){
          break;
        }
        if(e instanceof ConcurrentModificationException)service.toLog(e);
        service.stateChanged(0);
        synchronized(this){
          try{wait(3000);}catch(InterruptedException ee){}
        }
      }
    }
    reconnecting=false;
    return registered;
  }
 /**
 * The method is called when the registration lost for some reason.
 * @param rkey the registration key
 * @return true if the event is processed.
 */
  @Override
  public boolean onRegistrationLost(String rkey) {
    if(rkey==null){
      service.setExited();
      return true;
    }
    if(!registrations.remove(rkey))return false;//ignore duplicated events;
    String key=rkey.substring(0,rkey.indexOf('/'));
    ConnectionInfo connectionInfo=(ConnectionInfo)trunks.get(key);
    toLog("onRegistrationLost key="+key+" running="+running+" connecting="+connecting+" trunk="+connectionInfo+" trunkid="+trunkid);
    if(connectionInfo!=null){
      connectionInfo.setState(false);
      return true;
    }
    if(!key.equals(trunkid))return false;
    connectionLost();
    if(running && !service.isOffline()){
      Thread t=new Thread(){
        @Override
        public void run(){tryReconnect();}
      };
      t.start();
    }
    return running;
  }
 /**
 * Processes SIP connection lost event
 */
  public void connectionLost(){
    service.connectionLost();
  }
 /**
 * The method is called when the registration found.
 * @param rkey the registration key 
 */
  @Override
  public void onRegistrationFound(String rkey) {
    registrations.add(rkey);
    String key=rkey.substring(0,rkey.indexOf('/'));
    ConnectionInfo connectionInfo=(ConnectionInfo)trunks.get(key);
    toLog("onRegistrationFound key="+key+" trunk="+connectionInfo+" trunkid="+trunkid);
    if(connectionInfo!=null){
      connectionInfo.setState(true);
      return;
    }
    userid=SipDevice.getRegisteredUsername();//already obtained by SipDevice
    Thread t=new Thread(){
      @Override
      public void run(){service.connectionSet();} 
    };
    t.start();    
  }
 /**
 * Returns last registration time
 * @return last registration time
 */
  public long getLastRegistrationTime() {
    return SipDevice.getLastRegistrationTime();
  }
 
 /**
 * Returns phone user ID.
 * @return phone user ID
 */
  public String getUserId() {
    return userid; 
  }
 /**
 * Sets STUN server IP address.
 * @param srvaddr IP address of the STUN server
 */
  public void setStun(String srvaddr) {
    SipDevice.setStun(trunkid,srvaddr); 
  }
 /**
 * Sets SIP trunk.
 * @param connectionInfo the trunk connection information
 * @param sync if true, waits to registration is done
 * @exception Exception if the trunk can't be created or registered
 */
  public void setTrunk(ConnectionInfo connectionInfo,boolean sync) throws Exception {
    if(connectionInfo.isEnabled()){
      String key=SipDevice.doRegistration(connectionInfo.getParameters(),sync);
      trunks.put(key,connectionInfo);
      if(sync)connectionInfo.setState(true);
    }
    else SipDevice.cancelRegistration(connectionInfo.getParameters());
  }
 /**
 * Removes SIP trunk.
 * @param connectionInfo the trunk connection information
 * @exception Exception if the trunk can't be removed
 */
  public void removeTrunk(ConnectionInfo connectionInfo) throws Exception {
    SipDevice.cancelRegistration(connectionInfo.getParameters());
    connectionInfo.setState(false);
    Iterator it=trunks.keySet().iterator();
    while(it.hasNext()){
      Object key=it.next();
      if(connectionInfo==trunks.get(key))it.remove();
    }
  }
  public HashMap getTrunks(){
    return trunks;
  }
 /**
 * Sends a message
 * @param  dest the destination address
 * @param  orig the origination address
 * @param  content the content
 * @param  contentLength the length of the content
 * @param  type the message content type
 * @param  subtype the message content subtype
 * @return the message ID
 * @exception  Exception  if message can't be sent
 */
  public String sendMessage(String dest,String orig,Object content,int contentLength,String type,String subtype) throws Exception{
    return SipDevice.sendMessage(null,dest,orig,content,contentLength,type,subtype); 
  }
  /**
   * Processes call for exclusive-owned port.
   */
  @Override
  public void incomingCallPresent(){
    manager.notifyWaitingPorts();
  }
  /**
   * Processes lost of a call.
   */
  @Override
  public void incomingCallLost(final CallInfo call_info){
  }

 /**
 * Return free line for outgoing call.
 * @return free line
 */
  public Line getLine() {
    return lines.getLine(); 
  }
 /**
 * Returns a line for the given party name
 * @param party the party name 
 * @return a line for the given party 
 */
  public Line findLine(String party) {
    return lines.findLine(party);
  }
   /**
   * Process the line state changes.
   * @param state the new state
   * @param number the line number
   * @param description the state description
   * @param lineName the line name
   */
  private void lineStateChanged(int state,String number,String description,String lineName) {
    lineStateChanged(state,number,description,lines.getLine(lineName));
  }
 /**
 * Process the line state changes.
 * @param state the new state.
 * @param number the line number.
 * @param description the state description.
 * @param line the line.
 */
  public void lineStateChanged(int state,String number,String description,Line line) {
    int oldstate=line.getState();
    toLog("lineStateChanged: "+line+" state="+state+" d="+description+" oldstate="+oldstate);
    if(state==3){
      if(oldstate==5)device.setLocalPicture(true);
    }
    else if(state==9)device.setLocalPicture(true);
    else if(state==5)device.setLocalPicture(false);
    else if(state==8){
      device.setLocalPicture(true);
      lines.clearLine(line,false);
    }
    else if(state==0)lines.clearLine(line,false);
    else if(state==10 && line.isPark()){
      lines.dropCall(line.getName());
    }
    if(oldstate==2 && callWaiting){
      callWaiting=false;
    }
    line.lineStateChanged(state,description);
    service.lineStateChanged(state,number,description,line);
  }
 /**
 * Creates call on new line.
 * @param calledNumber called number
 * @param callingNumber calling number
 * @param props call properties
 * @return line that is set to Ringing state
 * @exception IllegalStateException if there are not free lines for incoming calls 
 */
  public Line setIncomingCall(String calledNumber,String callingNumber,Map props) {
    return lines.setIncomingCall(calledNumber,callingNumber,props); 
  }
 /**
 * Sets outgoing call.
 * @param lineName line name
 * @param connectedNumber connected number
 * @param props call properties
 */
  public void setOutgoingCall(String lineName,String connectedNumber,Map props) {
    lines.setOutgoingCall(lineName,connectedNumber,props); 
  }
  /** 
  * Sets audio capabilities
   * @param bandwidth the bandwidth mode: 1, 2 or other; G.723 is added on Windows only
  */
  public void setCapabilities(int bandwidth) throws Exception {
    String os=System.getProperty("os.name");
    boolean hasg723=os!=null && os.toLowerCase().indexOf("windows")!=-1;
    int[] caps;
    switch(bandwidth){
      case 1:
        if(hasg723)caps=new int[]{28164,1284,2308,257,3076,25088};
        else caps=new int[]{28164,1284,2308,3076,25088};
        break;
      case 2:
        if(hasg723)caps=new int[]{28166,258,3076,25088};
        else caps=new int[]{28166,3076,25088};
        break;
      default:
        caps=new int[]{28162,1282,2306,25088};
        break;
    }
    SipDevice.setCapabilities(caps); 
  }
/** 
* Sets minimal jitter buffer for audio and video
* @param value the delay value in ms
*/
  public void setJitterBuffer(int value) {
    SipDevice.setJitterBuffer(value,960); 
  }
 /**
 * Sets endpoint property.
 * @param key the property key
  * @param value the property value
 */
  public void setEndpointProperty(String key,Object value) {
    SipDevice.setProperty(key,value); 
  }
 /**
 * Makes outgoing call on new line.
 * @param number called number
 * @param video <code>true</code> if video must be enabled
 */
  public void makeCall(final String number,boolean video) {
    makeCall(number,null,video);
  }
 /**
 * Makes outgoing call on new line.
 * @param number called number
 * @param diaplayName display name
 * @param video <code>true</code> if video must be enabled
 */
  public void makeCall(final String number,final String diaplayName,boolean video) {
    device.setVideoMode(video ? 0:-1);
    Line line=lines.makeCall(number,diaplayName); 
    toLog("makeCall "+number+" line="+line);
    if(line==null)return;
    line.setVideo(video);
    incomingCallPresent();
  }
 /**
 * Makes outgoing call on given line.
 * @param number called number
 * @param line the line
 */
  public void makeCall(String number,Line line) {
    lines.makeCall(number,line,null); 
    incomingCallPresent();
  }
 /**
 * Answers the call on ringing line.
 * @param lineName line name
 * @param video <code>true</code> if video must be enabled
 */
  public void answerCall(String lineName,boolean video) {
    if(video)device.setVideoMode(0);
    else if(lineName!=null){
      Line line=lines.getLine(lineName);
      device.setVideoMode(line.isVideo() ? 2:-1);
    }
    if(lineName!=null)lines.answerCall(lineName);
    else{
      Line line=lines.getRingingLine();
      if(line!=null)line.setAutoconnect();
    }
  }
 /**
 * Forwards call on ringing line.
 * @param lineName line name
  * @param number forwarding number
 */
  public void forwardCall(String lineName,String number) {
    lines.forwardCall(lineName,number);
  }
 /**
 * Rejects the call on ringing line.
 * @param name line name
 */
  public void rejectCall(String name) {
    lines.rejectCall(name); 
  }
 /**
 * Drops the call on line.
 * @param lineName line name
 */
  public void dropCall(String lineName) {
    lines.dropCall(lineName);
  }
 /**
 * Drops the call on line.
 * @param lineName line name
 * @param number calling or called number
 */
  public void dropCall(String lineName,String number) {
    lines.dropCall(lineName,number);
  }
 /**
 * Transfer call on active line to given number.
 * @param number called number
 */
  public void transferCall(String number) {
    lines.transferCall(number);
    if(number.equals(userid) || number.equals(service.getUserExtension()))selfcall=true;
    toLog("transferCall number="+number+" selfcall="+selfcall);
  }
 /**
 * Transfer call on active line to given number.
 * @param number called number
 * @param lineName the name of the line for DTMF transmit
 */
  public void transferCall(String number,String lineName) {
    lines.transferCall(number,lineName);
    if(number.equals(userid) || number.equals(service.getUserExtension()))selfcall=true;
    toLog("transferCall number="+number+" lineName="+lineName+" selfcall="+selfcall);  
  }
 /**
 * Transfers calls on lines to each other.
 * @param lineName the name of the line for DTMF transmit
 */
  public void transferCall2(String lineName) {
    lines.transferCall2(lineName);
  }
  public void holdCall() {
    lines.holdCall(); 
  }
  public void resumeCall() {
    lines.resumeCall(); 
  }
 /**
 * Puts active line call on hold.
 * @param lineName line name
 */
  public void holdCall(String lineName) {
    lines.holdCall(lineName); 
  }
 /**
 * Reconnects line if it was on hold.
 * @param lineName line name
 */
  public void resumeCall(String lineName) {
    lines.resumeCall(lineName); 
  }
 /**
 * Changes active line.
 * @param lineName line name
 */
  public void setActiveLine(String lineName) {
    lines.setActiveLine(lineName); 
  }
 /**
 * Starts video.
 */
  public void startVideo() {
    if(device.getVideoMode()!=0){
      device.setVideoMode(0);
      lines.initCall("video_call");
    }
  }
 /**
 * Stops video.
 */
  public void stopVideo() {
    if(device.getVideoMode()!=-1){
      device.setVideoMode(-1);
      lines.initCall("video_call");
    }
  }
  public boolean isCapturing(){
    return device.isCapturing(); 
  }
  public void setCapturing(boolean mode){
    device.setCapturing(mode); 
  }
  public void setVideoMode(int mode){
    device.setVideoMode(mode); 
  }
 /**
 * Processes keyboard key press.
 * @param key the key number
 */
  public void processKey(char key) {
   lines.keyPressed(key); 
  }
 /**
 * Processes menu command for specified line.
 * @param lineNAme line name
 * @param cmd menu command
 */
  public void processMenuCommand(String lineNAme,String cmd) {
    lines.menuCommand(lineNAme,cmd); 
  }
 /**
 * Shows LineActionMenu in specified point.
 * @param lineName line name
 * @param x point x
 * @param y point y
 */
  public void lineActionMenu(String lineName,int x,int y) {
    Line line=lines.getLine(lineName);
    if(line!=null)lines.lineActionMenu(line,x,y); 
  }
 /**
  * Processes phone line state changed event.
  * @param channel the phone channel which state changed
 */
  private boolean channelConnected(CTIPort channel,String number){
    Line line=lines.getLine(channel.getPortName());
    Line activeLine=lines.getActiveLine();
    if(line==activeLine)return true;
    if(activeLine!=null && (activeLine.getState()==3 || activeLine.getState()==5)){
      if(localConferenceMode){
        joinToLocalConference(channel,activeLine,number);
        return false;
      }
      else{
        if(lines.join(activeLine,line)){
          conferenceCreated(channel,activeLine);
          service.lineStateChanged(21,number,number,activeLine);
        }
        return true;
      }
    }
    else lines.setActiveLine(line);
    return true; 
  }
  public void joinToLocalConference(CTIPort channel,Line line,String number){
    toLog("joinToLocalConference channel="+channel+"  line="+line+" state="+line.getState()+" number="+number+" conferenceLine="+conferenceLine);
    if(conferenceLine==null){
      conferenceLine=line;
      channel.routeToMixer(null,3);
      channel.connect(line.getName(),1,"","");
      conferenceCreated(channel,line);
    }
    else channel.connect(line.getName(),1,"","");
    service.lineStateChanged(21,number,number,line);
  }
  
  public void conferenceCreated(CTIPort channel,Line line){
    line.lineStateChanged(5,"Connected");
    boolean video=channel.getCallProperties().containsKey("cti.VideoCodec2");
    service.lineStateChanged(19,"",video ? "videoconference":"conference",line);
  }
  
  public void deleteLocalConference(CTIPort channel){
    toLog("deleteLocalConference "+channel+" lines="+channel.getConferencePorts());
    Enumeration en=channel.getConferencePorts().elements();
    while(en.hasMoreElements()){
      CTIPort port=(CTIPort)en.nextElement();
      port.disconnect(16);
    }
  }
  public boolean dropConnectedParty(String number){
    boolean dropped=false;
    Iterator itr=iplines.iterator();
    while(itr.hasNext()){
      CTIPort channel=(CTIPort)itr.next();
      toLog("dropConnectedParty channel="+channel+" connected="+channel.getConnectedNumber()+" number="+number);
      if(number.equals(channel.getConnectedNumber())){
        channel.disconnect(16);
        dropped=true;
      }
    }
    return dropped;
  }
 /**
 * Joins active line to another.
 * @param lineName the name of the line to join
 */
  public void joinToConference(String lineName) {
    joinToConference(lines.getActiveLine().getName(),lineName);
  }
 /**
 * Joins the 1st line to another.
 * @param lineName1 the name of the 1st line to join
 * @param lineName2 the name of the 2nd line to join
 */
  public void joinToConference(String lineName1,String lineName2) {
    Line activeLine=lines.getActiveLine();
    Line line1=lines.getLine(lineName1);
    Line line2=lines.getLine(lineName2); 
    if(activeLine!=line1 && activeLine!=line2){
      lines.setActiveLine(line1);
      activeLine=line1;
    }
    if(localConferenceMode){
      CTIPort channel=manager.getPortByName(line1==activeLine ? lineName2:lineName1);
      String number=channel.getCallingNumber();
      if(number.length()==0)number=channel.getCalledNumber();
      joinToLocalConference(channel,activeLine,number);
      channel.disconnect(16);
    }
    else if(lines.join(lineName1,lineName2)){
      activeLine=lines.getActiveLine();
      service.conferenceAdded(activeLine,(activeLine==line1 ? line2:line1));
    }  
  }
  
 /**
 * Starts conference by calling to conference bridge.
 * @param number conference number
 */
  public void callToConference(String number) {
    toLog("callToConference "+number+" localConferenceMode="+localConferenceMode);
    lines.makeCall(number,false);
    incomingCallPresent();
  }
 /**
 * Sets connected party number.
 * @param linename the name of the conference line
 * @param number the number of the connected party
 */
  public void setConnectedNumber(String linename,String number) {
    lines.setConnected(linename,number);
  }
 /**
 * Processes incoming message.
 */
  @Override
  public int processMessage(MimeMessage mimeMessage){
    return 0;
  }
 /**
 * Processes response message.
 * @param messageId message ID
 * @param messageStatus message status
 */
  @Override
  public boolean processResponse(String messageId,int messageStatus){
    return true;
  }
 /**
 * Processes did not send  message.
 * @param messageId message ID
 */
  @Override
  public boolean processTimeout(String messageId){
    return true; 
  }

 /**
 * The method is called when the line number and display name are changed as a result of INVITE/To. 
 * @param number the line number
 * @param name the display name of the calling party
 */
  @Override
  public void lineIdentityChanged(String number,String name){
    service.lineIdentityChanged(number,name,lines.getRingingLine());
  }
  /** 
  * The method is called when AA is ringing. 
  */
  @Override
  public void incomingCallRemoteAnswer(){
    Iterator itr=phoneLines.iterator(); 
    while(itr.hasNext()){
      CTIPort port=(CTIPort)itr.next();
      if(port.getPort().getState()!=8)continue;
      if(pushcall){
        pushcall=false;
        answerCall(port.getPortName(),false); 
      }
      else if(autoanswerMode>0)answerCall(port.getPortName(),autoanswerMode==2);
      break;
    }
  }
  /** 
  * Sets autoanswer mode
  * @param b autoanswer mode
  */
  public void setAutoanswerMode(int b){
    toLog("setAutoanswerMode "+b);
    autoanswerMode=b; 
  }
  /** 
  * Returns autoanswer mode
  @return the autoanswer mode (0-manual, 1-autoanswer, 2-video)
  */
  public int getAutoanswerMode(){
    return autoanswerMode; 
  }

 /** 
  * Sets auto-answer on/off
  * @param b the auto-answer state
  */
  public void setAutoanswer(boolean b){
    lines.setAutoAnswer(b); 
  }
 /**
 * Sets maximal number of incoming lines.
 * @param n maximal number of incoming lines
 */
  public void setMaxIncomingLines(int n) {
    lines.setMaxinlines(n); 
  }
 /**
 * Sets ringtone to audio device.
 * @param ringtone the ringtone
 */
  public void setRingtone(String ringtone) {
    device.setRingtone(ringtone); 
  }
 /**
 * Sets ring mode.
 * @param mode ring mode
 */
  public void setRingMode(int mode) {
    device.setRingMode(mode); 
  }
 /**
 * Returns maximal number of incoming lines.
 * @return maximal number of incoming lines
 */
  public int getMaxIncomingLines() {
    return lines.getMaxinlines();
  }
 /**
 * Sets phone device properties.
 * @param localProperties properties
 * @exception Exception if properties are not accessible
 */
  public void setDeviceProperties(Map localProperties) throws Exception {
    lines.setProperties(localProperties);
    String line=(String)localProperties.get("Speaker device");
    if(line!=null){
      try{device.setAudioSourceLine(line);}catch(Exception e){ResourceStore.toLog(e.toString());}
    }
    line=(String)localProperties.get("Microphone device");
    if(line!=null){
      try{device.setAudioTargetLine(line);}catch(Exception e){ResourceStore.toLog(e.toString());}  
    }
    line=(String)localProperties.get("Ring device");
    if(line!=null){
      try{device.setPagingLine(line);}catch(Exception e){ResourceStore.toLog(e.toString());}
    }
    
    Boolean vad=(Boolean)localProperties.get("VAD");
    if(vad!=null)device.setVAD(vad.booleanValue()); 
    Boolean agc=(Boolean)localProperties.get("AGC IN");
    if(agc!=null)device.setAGCRecord(agc.booleanValue()); 
    agc=(Boolean)localProperties.get("AGC OUT");
    if(agc!=null)device.setAGCPlayback(agc.booleanValue()); 
    agc=(Boolean)localProperties.get("AEC");
    if(agc!=null){
      if(agc.booleanValue()){
        Integer aectail=(Integer)localProperties.get("AEC tail");
        if(aectail==null)aectail=0;
        device.setAEC(aectail);
      }
      else device.setAEC(-1);
    }
    Integer jitter=(Integer)localProperties.get("minjitter");
    if(jitter==null)jitter=240;
    setJitterBuffer(jitter.intValue());
    
    int bandwidth=1;
    try{
      bandwidth=((Integer)localProperties.get("Connection speed")).intValue();
    }
    catch(Exception e){}
    setCapabilities(bandwidth); 

    String camname=(String)localProperties.get("Camera device");    
    if(camname!=null){
      device.setCaptureChannel(camname,
        (String)localProperties.get("Camera format"),
        (String)localProperties.get("Video bitrate"));
    }
    device.setVideoCapabilities((Vector)localProperties.get("Video capabilities"));
    Number u=(Number)localProperties.get("Record level");
    if(u!=null)setRecordLevel(u.floatValue());

    u=(Number)localProperties.get("Playback level");
    if(u!=null)setPlaybackLevel(u.floatValue());

    u=(Number)localProperties.get("Ring level");
    if(u!=null)setRingLevel(u.floatValue());
  }
  public void setSystemSoundsDir(String dir){
    device.setSystemSoundsDir(dir);  
  }
  public String[] getCaptureDeviceNames(){
    return device.getCaptureDeviceNames(); 
  }
  public List getCameraFormats(String chname){
    return device.getCameraFormats(chname); 
  }
  public String getCaptureFormat(){
    return device.getCaptureFormat(); 
  }
  public String setCaptureChannel(String chname,boolean landscape) throws Exception{
    return device.setCaptureChannel(chname,landscape); 
  }
 /**
 * Sets video capture channel.
 * @param deviceName device name
 * @param format format description
 * @param bitrate maximal bitrate
 * @exception Exception if device is not accessible
 */
  public void setCaptureChannel(String deviceName,String format,String bitrate) throws Exception {
    device.setCaptureChannel(deviceName,format,bitrate);
  }
  /** 
  * Returns video mode
  * @return the video mode
  */
  public int getVideoMode(){
    return device.getVideoMode(); 
  }
 /**
 * Switch audio sound session
  * @param  b true to set VoIP session
 */ 
  public void setAudioSessionState(boolean b){
    device.setAudioSessionState(b); 
  }
  
 /**
 * Sets audio line for playback.
 * @param deviceName device name
 * @exception Exception if device is not accessible
 */
  public void setAudioPlaybackChannel(String deviceName) throws Exception {
    device.setAudioSourceLine(deviceName);
  }
 /**
 * Returns audio playback channel name.
 * @return audio playback channel name
 */
  public String getAudioPlaybackChannel() {
    return device.getAudioSourceLine();
  }
 /**
 * Sets audio line for paging.
 * @param name paging line
 * @exception Exception if line is not accessible
 */
  public void setAudioPagingChannel(String name) throws Exception {
    device.setPagingLine(name);
  }
 /**
 * Returns audio paging channel name.
 * @return audio paging channel name
 */
  public String getAudioPagingChannel() {
    return device.getPagingLine();
  }
 /**
 * Sets audio line for recording.
 * @param name recording line
 * @exception Exception if line is not accessible
 */
  public void setAudioCaptureChannel(String name) throws Exception {
    device.setAudioTargetLine(name);
  }
 /**
 * Returns audio recording line name.
 * @return audio recording line name
 */
  public String getAudioCaptureChannel() {
    return device.getAudioTargetLine();
  }
 /**
 * Mutes audio capture channel.
 * @param mode mute mode
 */
  public void setMute(boolean mode) {
    device.setMute(mode);
  }
 /**
 * Returns mute state.
 * @return mute state
 */
  public boolean getMute() {
    return device.getMute();
  }
 /**
 * Enables/disables audio activated recording.
 * @param mode recording mode
 */
  public void setVAD(boolean mode) {
    device.setVAD(mode);
  }
 /**
 * Sets volume level (attenuation 0-1).
 * @param level static volume level
 */
  public void setPlaybackLevel(float level) {
    device.setPlaybackLevel(level);
  }
 /**
 * Returns volume level.
 * @return level static volume level
 */
  public float getPlaybackLevel() {
    return device.getPlaybackLevel();
  }
  public float getRingLevel() {
    return device.getRingLevel();
  }
  public void setRingLevel(float level) {
    device.setRingLevel(level);
  }
 /**
 * Sets signal attenuation (0-1).
 * @param level static line signal attenuation
 */
  public void setRecordLevel(float level) {
    device.setRecordLevel(level);
  }
 /**
 * Returns signal attenuation.
 * @return level static line signal attenuation
 */
  public float getRecordLevel() {
    return device.getRecordLevel();
  }
 /**
 * Returns duration in seconds for video/audio file.
 * @param file the file
 * @return duration of the file in seconds
 */
  public int getFileDuration(File file) {
    return device.getFileDuration(file);
  }
 /**
 * Play video/audio file.
 * @param file the file to play
 * @param fromSecond the start position in seconds
 * @param maxtime maximal play time in seconds
 * @param lineName the name of the line for paging
 * @return true if the playing is OK
 * @exception Exception if file is not accessible
 */
  public boolean playFile(File file,int fromSecond,int maxtime,String lineName) throws Exception {
    return device.playFile(file,fromSecond,maxtime,lineName);
  }
 /**
 * Play video/audio file.
 * @param file the file
 * @exception Exception if file is not accessible
 */
  public void playFile(File file) throws Exception {
    device.playFile(file);
  }
 /**
 * Play predefined tone
 * @param toneid the tone identifier
 * @param paging paging mode
 */
  public void playTone(String toneid,boolean paging) {
    if(paging)device.playPagingTone(toneid);
    else device.playTone(toneid);
  }
  /** 
  * Stops file play
  * @param lineName the name of the line for paging
  */
  public void stopPlay(String lineName){
    device.stopPlay(lineName); 
  }
  /** 
  * Stops ring play
  */
  public void stopPlayRing(){
    device.stopPlayRing(); 
  }
 /**
 * Starts audio recording.
 * @param stream recording stream.
 */
  public void startRecord(OutputStream stream) {
    device.startRecord(stream,null);
  }
 /**
 * Stops audio recording.
 */
  public void stopRecord() {
    device.stopRecord(null);
  }
  
 /**
 * Dials to conference number. For bridge with DTMF commands processing only.
 * @param number destination number.
 * @param line the line name
 */
  public void call(String number,String line) {
    if(conferenceChannel!=null)conferenceChannel.dial(number);
    else device.transmitDigits(number,line);
  }
 /**
 * Starts conference.
 * @param id conference ID
 * @param video <code>true</code> if video must be enabled
 * @return the line name
 */
  public String startSelectorConference(String id,boolean video) {
    device.setVideoMode(video ? 0:-1);
    Line line=lines.getLine(); 
    lines.makeCall(id,line,null);
    incomingCallPresent();
    return line.getName();
  }
 /**
 * Stops conference.
 * @param id conference ID
 */
  public void stopSelectorConference(String id) {
  }

  public void setConferenceBitrate(int mode,String lineName){
    sendConferenceControl(CC_BITRATE+mode+"</"+CC_BITRATE.substring(1),lineName);
  }
  public void addConferenceSpeaker(String user,String lineName){
    sendConferenceControl("<microphone_on>"+user+"</"+"<microphone_on>".substring(1),lineName);  
  }
  public void removeConferenceSpeaker(String user,String lineName){
    sendConferenceControl("<microphone_off>"+user+"</"+"<microphone_off>".substring(1),lineName);  
  }
  public void setConferenceMainSpeaker(String user,String lineName){
    sendConferenceControl("<set_speaker>"+user+"</"+"<set_speaker>".substring(1),lineName);  
  }
  public void setConferenceSpeakersMode(int mode,String lineName){
    sendConferenceControl("<speakers_mode>"+mode+"</"+"<speakers_mode>".substring(1),lineName);  
  }
  public void setConferencePromptMode(int mode,String lineName){
    sendConferenceControl("<prompt_mode>"+mode+"</"+"<prompt_mode>".substring(1),lineName);  
  }
  public void setConferenceLayoutMode(int mode,String lineName){
    sendConferenceControl(CC_LAYOUT_MODE+mode+"</"+CC_LAYOUT_MODE.substring(1),lineName);
  }
  public void setConferenceViewMode(int mode,String lineName){
    sendConferenceControl(CC_ROOT_VIEW+mode+"</"+CC_ROOT_VIEW.substring(1),lineName);  
  }
  public void setConferenceLayout(int mode,String lineName){
    sendConferenceControl(CC_LAYOUT_TYPE+mode+"</"+CC_LAYOUT_TYPE.substring(1),lineName);
  }
  public void setConferenceControl(int mode,String lineName){
    sendConferenceControl(CC_SELECT_ACTION+mode+"</"+CC_SELECT_ACTION.substring(1),lineName);
  }
  public void sendConferenceControl(String cmd,String lineName){
    CTIPort conferenceChannel=manager.getPortByName(lineName).getRoutedPort();
    if(conferenceChannel!=null){
      String str="<?xml version=\"1.0\" encoding=\"utf-8\" ?><conference_control>"+cmd+"</conference_control>";
      SipPort port=(SipPort)conferenceChannel.getPort();
      port.sendMediaControl(str);
    }
  }
  public int getConferenceControlActions(int x,int y,String lineName){
    CTIPort conferenceChannel=manager.getPortByName(lineName).getRoutedPort();
    if(conferenceChannel==null)return -1;
    String str="<?xml version=\"1.0\" encoding=\"utf-8\" ?><conference_control>";
    str+=CC_GET_ACTIONS+"<x>"+x+"</x><y>"+y+"</y></"+CC_GET_ACTIONS.substring(1);
    str+="</conference_control>";
    SipPort port=(SipPort)conferenceChannel.getPort();
    String retval=port.sendMediaControl(str,true);
    if(retval==null)return -1;
    int n=retval.indexOf(CC_RETURN_VALUE)+CC_RETURN_VALUE.length();
    return Integer.parseInt(retval.substring(n,retval.indexOf('<',n)));
  }

  public void toLog(String text){
    ResourceStore.toLog(text);
  }

  class PhoneListener implements PortEventListener {
    private CTIPort channel;
    /**
     * Constructor
     * @param channel the phone channel for listening
     */
    PhoneListener(CTIPort channel) throws Exception{
      this.channel=channel;
    }
    /**
     * Process incoming call on phone channel.
     */
    @Override
    public void processEvent(int event){
      toLog(channel+" event="+event+" state="+reconnecting);
      if(event==1){
        channel.answerCall();
        String called=channel.getCalledNumber();
        if(called.length()!=0){
          boolean conf=false;
          String calling=userid;
          String phone=called; 
          int n=phone.indexOf("@");
          if(n!=-1){
            if(called.startsWith("sip:") || called.startsWith("sips:"))called=called.replace(':','=').replace('@','&');
             else{//by address
              String ip=phone.substring(n+1);
              phone=phone.substring(0,n);
              n=ip.indexOf(";");
              if(n!=-1){
                calling=ip.substring(n+1);
                called=phone+"@"+ip.substring(0,n);
              }
            }
          }
          else if(phone.startsWith("TRUNK"))phone=phone.substring(phone.indexOf('*')+1);
          else if(phone.startsWith("CONFERENCE")){
            phone=phone.substring(phone.indexOf('*')+1);
            conf=true;
          }
          else{
            n=phone.indexOf("_");
            if(n!=-1)phone=phone.substring(0,n);
          }
          n=phone.indexOf(":");//sip: handling
          if(n!=-1 && !phone.startsWith("sip"))phone=phone.substring(n+1);
          try{
            lineStateChanged(1,phone,phone,channel.getPortName());
            String termmask="\033,!";
            int i=0;
            while((i++)<25 && (connecting || reconnecting)){
              try{Thread.sleep(300);}catch(InterruptedException e){}
            }
            if(calling==null)calling=userid;
            selfcall=phone.equals(userid) || phone.equals(service.getUserExtension());
            channel.setCalledNumber(phone);//used for forwarding
            String result=null;
            for(int k=0;k<5;k++){
              String tone=(service.isInternalNumber(called)?"INTERNAL":"EXTERNAL");
              result=channel.connect(called,300,tone,termmask,calling);
              toLog("PhoneThread line="+channel.getPortName()+" called="+called+" calling="+calling+" result="+result+" cause="+channel.getCause(result));
              if(result.equals("BUSY") && (channel.getCause()==23
              || channel.getCause()==22))called=channel.getForwardedNumber();
              else break;
            }
              if(result.equals("VOICE")){//connected
                if(channelConnected(channel,phone)){
                  if(conf)lineStateChanged(5,phone,"Conference",channel.getPortName());
                  else lineStateChanged(3,phone,"Connected",channel.getPortName());
                  processCall();
                }
              }
              else if(result.equals("DISCONNECT") || result.equals("TERMINATION")){
                if(result.equals("DISCONNECT"))channel.setCause(0);
              }
              else{
                lineStateChanged(18,phone,ServiceManager.getCauseDescription(channel.getCause(result)),channel.getPortName());
                if(result.equals("BUSY") && (channel.getCause()==17 || channel.getCause()==21|| channel.getCause()==19)){
                  channel.playTone("Reorder",2);
                }
                else if(!result.equals("STOPPED") && channel.getCause()!=19){
                  Line line=lines.getActiveLine();
                  if(lines.getLine(channel.getPortName())==line || line==null || !phone.equals(line.getConnectedNumber()))channel.playTone("SIT Tone",2);
                }
              }
          }
          catch(Throwable t){toLog("processEvent: "+t);}
        }
      }
      else if(event==2){
        Line activeLine=lines.getActiveLine();
        toLog("PhoneThread CONNECT line="+channel.getPortName()+" activeLine="+activeLine+" calling="+channel.getCallingNumber()+" called="+channel.getCalledNumber());
        if(activeLine!=null){
          Line line=lines.getLine(channel.getPortName());
          if(line!=activeLine)lines.setActiveLine(line);
        }
        lineStateChanged(3,channel.getCallingNumber(),"Connected",channel.getPortName());
        processCall();
      }
      toLog("PhoneThread close line="+channel.getPortName()+" conferenceLine="+conferenceLine);
      if(lines.getLine(channel.getPortName())==conferenceLine){
        deleteLocalConference(channel);
        conferenceLine=null;
        lineStateChanged(20,"","",channel.getPortName());
      }
      String description=channel.getConnectionTime()>0 ? "":ServiceManager.getCauseDescription(channel.getCause());
      lineStateChanged(8,"Disconnect",description,channel.getPortName());
      channel.disconnect();
      selfcall=false;
      try{Thread.sleep(50);}catch(InterruptedException e){}
      lineStateChanged(0,"","",channel.getPortName());
    }
    private void processCall(){
      boolean fax=false;
      boolean onhold=false;
      String brk=localConferenceMode ? "!,^":"";
      while(!channel.isDisconnected()){
        String result=channel.getDigits(15,3,brk);
        if(result.equals("FAX")){
          lineStateChanged(12,"","",channel.getPortName());
          fax=true;
        }
        else if(result.equals("DTMF")){
          String number=channel.getDigitsBuffer();
          String breakDigit=channel.getBreakDigit();
          toLog("PhoneThread "+channel+" result=TERM_DTMF number="+number+" breakDigit="+breakDigit);
          if(number.length()==0)number=breakDigit;
          if(String.valueOf('!').equals(breakDigit)){
            onhold=!onhold;
            lineStateChanged(onhold ? 4:9,channel.getConnectedNumber(),"Connected",channel.getPortName());
          }
          else if(String.valueOf('^').equals(breakDigit)){
            onhold=false;
            lineStateChanged(9,channel.getConnectedNumber(),"Connected",channel.getPortName());
          }
          try{channel.connect(number,30,"","");}catch(Exception e){}
        }
        else if(result.equals("TERMINATION")){
          toLog("PhoneThread "+channel+" processCall=TERM_TERMINATED status="+channel.getPortStatus()+" routed="+channel.isRouted());
          if(fax){
            lineStateChanged(13,"","",channel.getPortName());
            fax=false;
          }
          else if(!(channel.getPortStatus().equals("on hold") ||
          channel.getPortStatus().equals("resumed") ||
          channel.isRouted() ||
          channel.isRouted()))break;
        }
        else if(result.equals("DISCONNECT"))break;
      }  
    }  
  }
  class IPListener implements PortEventListener {
    CTIPort channel;
    /**
     * Constructor
     * @param channel the IPChannel to attach events listener
     */
    IPListener(CTIPort channel){
      this.channel=channel;
    }
    /**
     * IPChannel events listener.
     */
    @Override
    public void processEvent(int event){
      toLog(channel+" event="+event+" selfcall="+selfcall);
      if(event==1){
        String callingNumber=channel.getCallingNumber();
        if(selfcall==true || service.hasSIPDevice()){
          channel.disconnect(17);
          selfcall=false;
          return;
        }
        try{Thread.sleep(150);}catch(Exception e){}
        if(!service.isOnline()){
          channel.disconnect(42);
          return;
        }
        Line line;
        try{line=setIncomingCall(channel.getCalledNumber(),callingNumber,channel.getCallProperties());}
        catch(IllegalStateException e){
          channel.disconnect(29);
          return;
        }
        if(line==null){
          channel.disconnect(17);
          return;
        }
        if(line.getReject()){
          channel.disconnect(21);
          lines.clearLine(line);
          return;
        }
        toLog(channel+" line="+line+" auto="+line.isAutoconnect()+" autoanswerMode="+autoanswerMode);
        lineStateChanged(2,callingNumber,callingNumber,line);
        String lineName=line.getName(),mode="";
        if(line.isAutoconnect()){
          Iterator itr=phoneLines.iterator(); 
          while(itr.hasNext()){
            CTIPort port=(CTIPort)itr.next();
            if(port.getPort().getState()!=4)continue;
            lineName=port.getPortName();
            mode="$TARGET$";
            break;
          }
          if(!mode.equals("$TARGET$")){
            device.playTone("Beep");
            lines.setActiveLine(line);
          }
        }
        else if(callingNumber.endsWith("***")){
          if(callingNumber.startsWith("push"))pushcall=true;
          else{
            if(autoanswerMode==0){
              toLog("IpThread "+channel+" autoanswerMode="+autoanswerMode+" dropped");
              channel.disconnect(17);
              return;
            }
            else if(autoanswerMode==2){//video autoanswer
              if(channel.getCallProperties().get("cti.VideoCodec")!=null){
                String camera=(String)service.getProperty("livetvcamera");
                if(camera!=null){
                  setVideoMode(1);
                  try{
                    setCaptureChannel(camera,false);
                    setCapturing(true);
                  }
                  catch(Exception e){e.printStackTrace();}
                }
              }
            }
          }
        }
        String result=channel.connect(lineName,300,null,null,callingNumber,mode);
        if(result.equals("VOICE"))processCall(line.getName());
        else if(result.equals("BUSY") && channel.getCause()==23){//forwarded
          channel.setOriginationNumber(channel.getForwardedNumber());
          channel.disconnect(23);
          toLog("IpThread "+channel+" processCall=GC_CALL_REDIRECTED status="+channel.getPortStatus());
        }
        toLog("IpThread "+channel+" inconf="+channel.inConference()+" conferenceLine="+conferenceLine);
        if(conferenceLine!=null)service.lineStateChanged(22,callingNumber,callingNumber,conferenceLine);
        else if(line.getConferenceId()!=null){
          service.lineStateChanged(22,channel.getCalledNumber(),channel.getCalledNumber(),line);
          line.setConferenceId(null);
        }
      }
      else if(event==2){
        String lineName=channel.getRoutedPortName();
        Line line=lines.getLine(lineName);
        String connectedNumber=channel.getConnectedNumber();
        setOutgoingCall(lineName,connectedNumber,channel.getCallProperties());
        processCall(lineName);
        toLog("IpThread "+channel+" conf="+channel.inConference()+" conferenceLine="+conferenceLine);
        if(conferenceLine!=null)service.lineStateChanged(22,connectedNumber,connectedNumber,conferenceLine);
        else if(line.getConferenceId()!=null){
          service.lineStateChanged(22,channel.getCallingNumber(),channel.getCallingNumber(),line);
          line.setConferenceId(null);
        }
      }
      channel.disconnect();
      toLog("IpThread "+channel+" channel.close()");
    }
    private void processCall(String lineName){
      lines.getLine(lineName);
      String result="";
      while(!channel.isDisconnected()){
        result=channel.getDigits(1,1,"");//to detect to hangup
        if(result.equals("TERMINATION")){
          toLog("IpThread "+channel+" processCall=TERM_TERMINATED status="+channel.getPortStatus()+" isRouted="+channel.isRouted());
          if(!(channel.getPortStatus().equals("on hold") ||
          channel.getPortStatus().equals("resumed") ||
          channel.isRouted())){
            try{Thread.sleep(500);}catch(Exception e){}//wait before hangup after be routed
            if(!channel.isRouted())return;
          }
        }
        else if(result.equals("DISCONNECT"))break; 
        else if(result.equals("DTMF")){
          char digit=channel.getDigitsBuffer().charAt(0);
          toLog(channel+" processCall=TERM_DTMF digit="+digit+" number="+channel.getConnectedNumber()+" partyNumber="+channel.getConnectedPartyNumber());
          switch(digit){
            case '~':
              lineStateChanged(9,channel.getConnectedNumber(),"Connected",lineName);
              break;
            case '%':
              lineStateChanged(5,channel.getConnectedNumber(),"Connected",lineName);
              break;
            case 'h':
              lineStateChanged(4,channel.getConnectedNumber(),"Connected",lineName);
              break;
            case '$':
              lineStateChanged(10,channel.getConnectedNumber(),"Connected",lineName);
              break;
            case '/':
              service.lineIdentityChanged(channel.getConnectedPartyNumber(),channel.getRemotePartyName(),lines.getLine(lineName));
              break;
          }
        }
      }
      try{Thread.sleep(50);}catch(Exception e){}
      toLog("IpThread "+channel+" processCall result="+result+" dis="+channel.isDisconnected());
    }  
  } 
}
