/*
 * Keeps the set of phone lines on a PhoneDevice and the one active line, and turns user commands
 * and device events into device calls plus Line state updates. Dialing, transfer and join pick or
 * reuse a Line by its state and connected number, then call the device and update the Line.
 * Incoming calls enter through setIncomingCall, which takes a free line and chooses an answer mode
 * from the settings that setProperties loads. Delayed answering runs on Answer threads that check
 * the line again before acting. setActiveLine is where the device's active line and each Line's
 * active flag are kept in step with the shared activeLine field.
 */
package smile.cti.phone;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import smile.util.ResourceStore;

public class Lines
{
/**
 * Keys into the map read by setProperties; these three control the launch done in setCallInfo.
 */
public final static String RUN_APPLICATION="Run application";
public final static String RUN_APPLICATION_FILE="Run application file";
public final static String RUN_APPLICATION_PRMS="Run application parameters";
/**
 * Answer modes chosen in setIncomingCall and carried out by Answer; ANSWER_BUSY is the default
 * action for calls beyond maxinlines.
 */
public final static int ANSWER_INTERACTIVE=0;
public final static int ANSWER_AUTO=1;
public final static int ANSWER_HOLD=2;
public final static int ANSWER_BUSY=3;
public final static int ANSWER_FWD=4;
public final static int ANSWER_MACHINE=5;
/**
 * Menu labels for the current language, starting at language index 0 and replaced by setLang.
 * menuCommand matches commands against MENU_ITEMS1 and MENU_ITEMS2 by position, so every
 * language's arrays must keep the same order.
 */
public static String[] MENU_ITEMS0=LinePane.MENU_ITEMS_0[0];
public static String[] MENU_ITEMS1=LinePane.MENU_ITEMS_1[0];
public static String[] MENU_ITEMS2=LinePane.MENU_ITEMS_2[0];
public static String[] MENU_ITEMS3=LinePane.MENU_ITEMS_3[0]; 
/**
 * Scans every entry of LinePane.LANGS. An unknown id leaves the current labels unchanged, and if
 * an id occurs more than once the last match wins.
 */
public static void setLang(String langid)
{
 for(int i=0;i<LinePane.LANGS.length;i++)
  {
   if(langid.equals(LinePane.LANGS[i]))
    {
     MENU_ITEMS0=LinePane.MENU_ITEMS_0[i];
     MENU_ITEMS1=LinePane.MENU_ITEMS_1[i];
     MENU_ITEMS2=LinePane.MENU_ITEMS_2[i];
     MENU_ITEMS3=LinePane.MENU_ITEMS_3[i];
    }
  }
}
private PhoneDevice device;
/**
 * Lines in the order added; every search below walks this order, so earlier lines are preferred
 * when a free, ringing or connected line is picked.
 */
private Vector lines=new Vector();
/**
 * Null when no line is selected; setActiveLine, switchLine, clearLine, clearLines and
 * answerMachine change it.
 */
private Line activeLine;
private String application;
private String apprms="";
private boolean execapp=false;
private boolean ansmauto;
private boolean ansmscreening;
private boolean playgreeting;
private boolean autooffhook;
private boolean autohold;
/**
 * Delays are held in milliseconds; setProperties reads them in seconds and multiplies by 1000, so
 * a setting of 7 gives 7000.
 */
private int ansmdelay=10000;
private int ansmmaxtime=60000;
/**
 * Compared in setIncomingCall with the number of lines that have a call id; above it, extansMode
 * decides what happens to the new call.
 */
private int maxinlines=2;
private int offhookdelay=0;
private int holddelay=7000;
private int extansMode=ANSWER_BUSY;
private String fwdNumber;

public final static String PLAY_RING="Play Ringtone";
public final static String RING_TONE="Ring tone";
public final static String PLAY_GREETING="Play greeting";
public final static String PLAY_GREETING_FILE="Play greeting file";
public final static String ANSM_PROMPT="Answering machine prompt";
public final static String ANSM_AUTORUN="Answering machine autorun";
public final static String ANSM_START_DELAY="Answering machine start";
public final static String ANSM_SCREENING="Live call screening";
public final static String ANSM_MAX_TIME="Max recording time";
public final static String SET_ON_HOLD="Set on hold";
public final static String HOLD_DELAY="Hold delay";
public final static String HOLD_GREETING="Hold greeting";
public final static String AUTO_ANSWER="Auto answer";
public final static String AUTO_ANSWER_DELAY="Auto answer delay";
public final static String INCOMING_LINES="Incoming lines";
public final static String EXT_LINES_ACTION="Extended action";
public final static String FORWARD_NUMBER="Forward number";

public Lines(PhoneDevice device)
{
 this.device=device;
}
public void addLine(Line line)
{
 lines.add(line);
}
public String getConferenceId()
{
 return activeLine.getConferenceId();
}
public String getStateDescription()
{
 return activeLine.getStateDescription();
}
public Vector getLines()
{
 return lines;
}
public Line getActiveLine()
{
 return activeLine;
}
public void setMaxinlines(int n)
{
 maxinlines=n;
}
public int getMaxinlines()
{
 return maxinlines;
}
/**
 * Each setting is read in its own try block, so a missing key or a value of the wrong type makes
 * the cast or unboxing throw, keeps that field's previous value and does not stop the remaining
 * settings. Exceptions from the device setters that sit outside those blocks reach the caller.
 */
public void setProperties(Map properties) throws Exception
{
 int ringMode=1;
 try
  {
   // True maps to ring mode 1 and false to 0; when the key is missing the device is not called.
   ringMode=((Boolean)properties.get(PLAY_RING)).booleanValue()?1:0;
   device.setRingMode(ringMode);
  }
 catch(Exception ex){}
 try
  {
   extansMode=((Integer)properties.get(EXT_LINES_ACTION)).intValue();
  }
 catch(Exception ex){}
 // Assigned with no check, so a missing key clears any forward number set earlier.
 fwdNumber=(String)properties.get(FORWARD_NUMBER);
 String value;
 value=(String)properties.get(RING_TONE);
 if(value!=null && value.length()>0)
  device.setRingtone(value);
 try
  {
   // Unlike the other numeric settings, a missing or non-Integer value resets the limit to 2
   // instead of keeping the old one.
   maxinlines=((Integer)properties.get(INCOMING_LINES)).intValue();
  }
 catch(Exception ex)
  {
   maxinlines=2;
  }
 try
  {
   autooffhook=((Boolean)properties.get(AUTO_ANSWER)).booleanValue();
  }
 catch(Exception ex){}
 try
  {
   offhookdelay=1000*((Integer)properties.get(AUTO_ANSWER_DELAY)).intValue();
  }
 catch(Exception ex){}
 try
  {
   playgreeting=((Boolean)properties.get(PLAY_GREETING)).booleanValue();
  }
 catch(Exception ex){}
 // With greetings off, null is passed to the device instead of a file name.
 if(!playgreeting)
  device.setPlayGreeting(null);
 else
  device.setPlayGreeting((String)properties.get(PLAY_GREETING_FILE));
 try
  {
   autohold=((Boolean)properties.get(SET_ON_HOLD)).booleanValue();
  }
 catch(Exception ex){}
 try
  {
   holddelay=1000*((Integer)properties.get(HOLD_DELAY)).intValue();
  }
 catch(Exception ex){}
 // A hold delay of 0 seconds is raised to 1000 ms, so the hold timer always waits at least a
 // second.
 if(holddelay<1000)
  holddelay=1000;
 try
  {
   execapp=((Boolean)properties.get(RUN_APPLICATION)).booleanValue();
  }
 catch(Exception ex){}
 // Both are replaced even when missing; a null parameter string becomes empty because setCallInfo
 // calls length() on it.
 application=(String)properties.get(RUN_APPLICATION_FILE);
 apprms=(String)properties.get(RUN_APPLICATION_PRMS);
 if(apprms==null) apprms="";
 // Prompt and hold greeting go to the device only when present, so an absent key leaves the
 // device's current value.
 value=(String)properties.get(ANSM_PROMPT);
 if(value!=null)
  device.setAnsmPrompt(value);
 try
  {
   ansmauto=((Boolean)properties.get(ANSM_AUTORUN)).booleanValue();
  }
 catch(Exception ex){}
 try
  {
   ansmdelay=1000*((Integer)properties.get(ANSM_START_DELAY)).intValue();
  }
 catch(Exception ex){}
 try
  {
   ansmmaxtime=1000*((Integer)properties.get(ANSM_MAX_TIME)).intValue();
  }
 catch(Exception ex){}
 try
  {
   ansmscreening=((Boolean)properties.get(ANSM_SCREENING)).booleanValue();
  }
 catch(Exception ex){}
 value=(String)properties.get(HOLD_GREETING);
 if(value!=null)
  device.setHoldGreeting(value);
}
/**
 * Passes withhold as true, so the line chosen for the call becomes active.
 */
public Line makeCall(String number, String displayName)
{
 return makeCall(number,displayName,true);
}
public Line makeCall(String number, boolean withhold)
{
 return makeCall(number,null,withhold);
}
/**
 * First looks for a line already in contact with the same number: a line in state 2 is answered,
 * one in state 4 or 16 is swapped, and any other state ends the search and falls through to a new
 * call. Otherwise a free line comes from getLine, and withhold decides whether it becomes active
 * before dialing. Returns null only when no free line exists.
 */
public Line makeCall(String number, String displayName, boolean withhold)
{
 Enumeration en=lines.elements();
 while(en.hasMoreElements())
  {
   Line ln=(Line)en.nextElement();
   if(ln.getState()!=0 && number.equals(ln.getConnectedNumber()))
    {
     if(ln.getState()==2)
      answerCall(ln.getName());
     else if(ln.getState()==4 || ln.getState()==16)
      swapCall(ln);
     else
      break;
     return ln;
    }
  }
 Line line=getLine();
 if(line==null)
  return null;
 if(withhold)
  setActiveLine(line);
 makeCall(number,line,displayName);
 return line;
}
/**
 * The device dials first; the line then records the number and enters state 1, which makeCall and
 * setIncomingCall later match against.
 */
public void makeCall(String number, Line line, String displayName)
{
 device.makeCall(number,line.getName(),displayName);
 line.setConnectedNumber(number);
 line.setState(1);
}
public void initCall(String number)
{
 processEnter(number);
}
/**
 * With an active line and a non-empty number, the number goes to a new free line that is made
 * active, unless it equals the active line's party, in which case nothing happens; without a free
 * line the request is ignored. Otherwise processEnter handles the number on the current line.
 */
public void initCall2(String number)
{
 ResourceStore.toLog("initCall2 "+number+" activeLine="+activeLine);
 if(activeLine!=null && number.length()>0)
  {
   if(number.equals(activeLine.getConnectedNumber()))
    return;
   Line line=getLine();
   if(line==null)
    return;
   setActiveLine(line);
  }
 initCall(number);
}

/**
 * If lineName is the active line, each line in state 4 is passed to transferCall together with
 * lineName; otherwise lineName is transferred to the active line. Nothing happens when no line is
 * active.
 */
public void transferCall2(String lineName)
{
 if(activeLine!=null)
  {
   if(activeLine.getName().equals(lineName))
    {
     Enumeration en=lines.elements();
     while(en.hasMoreElements())
      {
       Line ln=(Line)en.nextElement();
       if(ln.getState()==4)
        transferCall(lineName,ln.getName());
      }
    }
   else
    {
     transferCall(lineName,activeLine.getName());
    }
  }
}
/**
 * number may also be a line name. If it names a line, the two lines are joined with the active
 * line as the first side, and after a successful join the previously active line is dropped. If it
 * is a plain number, the transfer runs through processEnter on the active line, making lineName
 * active first when none is; a line that is not active is transferred by the device directly and
 * moves to state 1 with that number.
 */
public void transferCall(String number, String lineName)
{
 Line line=getLine(lineName);
 ResourceStore.toLog("transferCall "+number+" line="+line+" activeLine="+activeLine);
 Line line2=getLine(number);
 if(line2!=null)
  {
   if(activeLine!=line && activeLine!=line2)
    setActiveLine(line);
   String activeLinaName=activeLine.getName();
   boolean result=(activeLine==line?
      join(line,line2):join(line2,line));
   if(result)
    {
     // The drop waits one second on the calling thread, blocking the caller for that time.
     try{Thread.sleep(1000);} catch(Exception ex) {}
     dropCall(activeLinaName);
    }
  }
 else if(line==activeLine)
  transferCall(number);
 else if(activeLine==null)
  {
   setActiveLine(line);
   transferCall(number);
  }
 else
  {
   device.transferCall(lineName,number);
   line.lineStateChanged(1,number);
  }
}
/**
 * With no active line, the first connected line in list order becomes active. The number reaches
 * processEnter only if the active line is connected; otherwise nothing happens.
 */
public void transferCall(String number)
{
 if(activeLine==null)
  {
   Enumeration en=lines.elements();
   while(en.hasMoreElements())
    {
     Line line=(Line)en.nextElement();
     if(line.isConnected())
      {
       setActiveLine(line);
       break;
      }
    }
  }
 if(activeLine!=null && activeLine.isConnected())
  processEnter(number);
}
/**
 * Completes a transfer by dropping the active line, but only when the line reports it can be
 * transferred.
 */
public void transfer()
{
 if(activeLine!=null && activeLine.canBeTransferred())
  dropCall(activeLine.getName());
}
/**
 * Hands the named line to the device's answering machine without screening, limited to
 * ansmmaxtime, marks it auto, and releases it as the active line without calling
 * device.setActiveLine.
 */
public void answerMachine(String name)
{
 Line line=getLine(name);
 device.answerMachine(line.getName(),false,ansmmaxtime);
 line.setAuto();
 if(activeLine==line)
  activeLine=null;
}
/**
 * Commands are compared with the current-language labels in order, so the first match wins. The
 * forward label is matched as a prefix and the rest of the text is the target, with an empty rest
 * making forwardCall use fwdNumber. Three MENU_ITEMS2 entries lead to the same device swap, and
 * unknown commands are ignored.
 */
public void menuCommand(String name, String command)
{
 ResourceStore.toLog("menuCommand name="+name+" command="+command);
 if(command.equals(MENU_ITEMS1[0]))
  answerCall(name);
 else if(command.equals(MENU_ITEMS1[1]))
  dropCall(name);
 else if(command.equals(MENU_ITEMS1[2]))
  holdCall(name);
 else if(command.startsWith(MENU_ITEMS1[3]))
  {
   forwardCall(name,command.substring(MENU_ITEMS1[3].length()));
  }
 else if(command.equals(MENU_ITEMS1[4]))
  answerMachine(name);
 else if(command.equals(MENU_ITEMS2[0]))
  setActiveLine(name);
 else if(command.equals(MENU_ITEMS2[1]))
  dropCall(name);
 else if(command.equals(MENU_ITEMS2[2]))
  device.swapCall(name);
 else if(command.equals(MENU_ITEMS2[3]))
  device.swapCall(name);
 else if(command.equals(MENU_ITEMS2[4]))
  device.swapCall(name);
 else if(command.equals(MENU_ITEMS2[5]))
  transfer(); 
 else if(command.equals(MENU_ITEMS2[6]))
  device.makeConference();
 else if(command.equals(MENU_ITEMS2[7]))
  parkCall(name,"");
 else if(command.equals(MENU_ITEMS2[8]))
  join(name);
 else if(command.equals(MENU_ITEMS2[9]))
  swapCall(name);
}
/**
 * Drops one party: the device always receives the number, but Line.dropParty runs only when a
 * number is given. Unknown line names are ignored.
 */
public void dropCall(String linename, String number)
{
 Line line=getLine(linename);
 if(line!=null)
  { 
   device.dropCall(linename,number);
   if(number!=null)
    line.dropParty(number);
  }
}
/**
 * A transferring active line goes through swapCall instead of a plain drop; swapCall drops it only
 * if it is not connected and otherwise swaps it in state 1 or 4.
 */
public void dropCall()
{
 if(activeLine!=null)
  {
   if(activeLine.isTransferring())
    swapCall(activeLine.getName());
   else
    dropCall(activeLine.getName());
  }
}
/**
 * Only the device is asked; the Line object is left unchanged here.
 */
public void dropCall(String name)
{
 device.dropCall(name);
}
/**
 * The line is flagged as rejected before the device rejects it; an unknown name still reaches the
 * device.
 */
public void rejectCall(String name)
{
 Line line=getLine(name);
 if(line!=null)
  line.setReject();
 device.rejectCall(name);
}
public void setConnected(String linename, String number)
{
 Line line=getLine(linename);
 if(line!=null)
  line.setConnected(number);
}
/**
 * Acts only when the active line is not in state 4; the device is swapped first and the line's
 * hold flag set afterwards.
 */
public void holdCall()
{
 ResourceStore.toLog("holdCall activeLine="+activeLine+" state="+(activeLine!=null?activeLine.getState():-1));
 if(activeLine!=null && activeLine.getState()!=4)
  {
   device.swapCall(activeLine.getName());
   activeLine.setHold(true);
  }
}
public void resumeCall()
{
 ResourceStore.toLog("resumeCall activeLine="+activeLine+" state="+(activeLine!=null?activeLine.getState():-1));
 if(activeLine!=null && activeLine.getState()==4)
  {
   device.swapCall(activeLine.getName());
   activeLine.setHold(false);
 }
}
/**
 * Toggles rather than sets: each call on a line not in state 2 swaps it on the device and flips
 * the line's hold flag.
 */
public void holdCall(String lineName)
{
 Line line=getLine(lineName);
 ResourceStore.toLog("holdCall line="+line+" state="+line.getState());
 if(line.getState()!=2)
  {
   device.swapCall(lineName);
   line.setHold(!line.isHold());
  }
}
/**
 * A line that is not active is resumed through setActiveLine, which swaps a state-4 line itself;
 * only an already active line in state 4 is resumed with device.holdCall.
 */
public void resumeCall(String lineName)
{
 Line line=getLine(lineName);
 ResourceStore.toLog("resumeCall line="+line+" state="+line.getState());
 if(line!=activeLine)
  setActiveLine(line);
 else if(line.getState()==4)
  {
   device.holdCall(lineName);
   line.setHold(false);
 }
}
/**
 * The target is PARK* followed by num, so num 12 gives PARK*12; when the line is not in state 4 a
 * leading ! is added, giving !PARK*12. menuCommand passes an empty num, giving PARK* or !PARK*.
 */
public void parkCall(String name, String num)
{
 Line line=getLine(name);
 line.setPark();
 String number="PARK*"+num;
 if(line.getState()!=4)
  number="!"+number;
 device.transferCall(name,number);
}
public void splitCall()
{
 if(activeLine!=null)
  device.swapCall(activeLine.getName());
}
public void swapCall()
{
 if(activeLine!=null)
  swapCall(activeLine);
}
public void swapCall(String name)
{
 swapCall(getLine(name));
}
/**
 * A line that is not connected is dropped instead. A connected line is swapped only in state 1 or
 * 4, and any other state is left alone.
 */
public void swapCall(Line line)
{
 if(!line.isConnected())
  device.dropCall(line.getName());
 else
  {
   int linestate=line.getState();
   if(linestate==1 || linestate==4)
    device.swapCall(line.getName());
  }
}
/**
 * An empty number falls back to fwdNumber; if that is also null or empty nothing is forwarded.
 */
public void forwardCall(String name, String number)
{
 if(number.length()==0)
  number=fwdNumber;
 if(number!=null && number.length()>0)
  device.forwardCall(name,number);
}
/**
 * Linear search by exact name; returns the first match or null.
 */
public Line getLine(String name)
{
 Enumeration en=lines.elements();
 while(en.hasMoreElements())
  {
   Line line=(Line)en.nextElement();
   if(line.getName().equals(name))
    return line;
  }
 return null;
}
public void setActiveLine(String name)
{
 Line line=getLine(name);
 if(line!=null)
  setActiveLine(line);
}
/**
 * Selecting the active line again deselects it and tells the device there is no active line,
 * unless it is in state 2, in which case setActiveLine runs again; any other line becomes active.
 */
public void switchLine(String name)
{
 Line line=getLine(name);
 if(line==activeLine && activeLine.getState()!=2)
  {
   if(activeLine!=null)
    activeLine.setActive(false);
   device.setActiveLine(null);
   activeLine=null;
  }
 else
  setActiveLine(line);
}
/**
 * If the cleared line was active, autoresume picks a replacement: the scan keeps overwriting, so
 * the last other line in list order whose state is neither 0 nor 8 wins. The device gets the new
 * name or null directly, bypassing setActiveLine, so no swap happens and the new line's active
 * flag is not set. Unlike clearLine(Line), the Line object itself is not cleared.
 */
public void clearLine(Line line, boolean autoresume)
{
 ResourceStore.toLog("clearLine "+line+" autoresume="+autoresume+" activeLine="+activeLine);
 if(line==activeLine)
  {
   activeLine=null;
   if(autoresume)
    {
     Enumeration en=lines.elements();
     while(en.hasMoreElements())
      {
       Line ln=(Line)en.nextElement();
       int linestate=ln.getState();
       if(ln!=line && linestate!=8 && linestate!=0)
        activeLine=ln;
      }
    }
   device.setActiveLine((activeLine!=null?activeLine.getName():null));
  }
 device.clearLine(line.getName());
}
/**
 * Resets the Line and the device's view of it but leaves activeLine alone; clearLines resets
 * activeLine after clearing every line.
 */
public void clearLine(Line line)
{
 line.clear();
 device.clearLine(line.getName());
}
public void clearLines()
{
 Enumeration en=lines.elements();
 while(en.hasMoreElements())
  clearLine((Line)en.nextElement());
 activeLine=null;
 device.setActiveLine(null);
}
/**
 * With a null name the first connected line other than the active one is the partner; naming the
 * active line counts as success without any action. Returns false when no line is active or no
 * partner is found.
 */
public boolean join(String lineName)
{
 if(activeLine==null)  
  return false;
 Line line=null;
 if(lineName==null)
  {
   Enumeration en=getLines().elements();
   while(en.hasMoreElements())
    {
     Line ln=(Line)en.nextElement();
     if(ln.isConnected() && ln!=activeLine)
      {
       line=ln;
       break;
      }
    }
  }
 else
  {
   line=getLine(lineName);
   if(activeLine==line)
    return true;
  }
 if(line==null)
  return false;
 return join(activeLine,line);
}
/**
 * When one of the two lines is active it is always passed first to join(Line, Line); when neither
 * is, line1 is made active first.
 */
public boolean join(String lineName1, String lineName2)
{
 if(activeLine==null)
  return false;
 Line line1=getLine(lineName1);
 Line line2=getLine(lineName2);
 if(line1==null || line2==null)
  return false;
 if(activeLine==line1)
  return join(line1,line2);
 if(activeLine==line2)
  return join(line2,line1);
 setActiveLine(line1);
 return join(line1,line2);
}
/**
 * A failed device.join returns false before anything is dropped or recorded. In the first and last
 * branches the host line records the other through setJoined; the middle branch records nothing.
 * Each branch drops exactly one line after a successful join.
 */
public boolean join(Line line1, Line line2)
{
 ResourceStore.toLog("join"+
                     " line1="+line1+" state="+line1.getState()+
                     " line2="+line2+" state="+line2.getState()+
                     " conf="+line2.inConference());
 if(line2.inConference())
  {
   // line1 joins the conference of line2
   setActiveLine(line2);
   try
    {
     // The half-second pause comes after setActiveLine, which swaps line2 on the device if it is
     // in state 4, and blocks the calling thread.
     Thread.sleep(500);
    }
   catch(InterruptedException ex){}
   if(!device.join(line2.getName(),line1.getName()))
    return false;
   line2.setJoined(line1);
   dropCall(line1.getName());
  }
 else if(line1.getState()==1)
  {
   // line2 joins the outgoing call of line1
   if(!device.join(line2.getName(),line1.getName()))
    return false;
   dropCall(line2.getName());
  }
 else
  {
   // the call of line2 joins line1
   if(!device.join(line1.getName(),line2.getName()))
    return false;
   line1.setJoined(line2);
   dropCall(line2.getName());
  }
 return true;
}
/**
 * The old active line is swapped on the device only if it is in state 3 and not a conference, then
 * loses its active flag. The device learns the new name before activeLine changes, and a new line
 * in state 4 is swapped back last. Passing the current active line skips the old-line step but
 * still resends the name and may swap. line must not be null.
 */
public void setActiveLine(Line line)
{
 ResourceStore.toLog("setActiveLine="+line+" state="+line.getState()+" old="+activeLine);
 Line oldLine=activeLine;
 if(oldLine!=line && oldLine!=null)
  {
   if(oldLine.getState()==3 &&
      !oldLine.isConference())
    device.swapCall(oldLine.getName());
   oldLine.setActive(false);
  }
 device.setActiveLine(line.getName());
 activeLine=line;
 activeLine.setActive(true);
 line.setActive();
 if(line.getState()==4)
  device.swapCall(line.getName());
}
/**
 * Counts lines that have a call id, whatever their state; setIncomingCall uses the count to choose
 * an answer mode.
 */
public int getActiveLinesCount()
{
 int c=0;
 Enumeration en=lines.elements();
 while(en.hasMoreElements())
  {
   Line ln=(Line)en.nextElement();
   if(ln.getCallId()!=null)
    c++;
  }
 return c;
}
/**
 * Only state 3 counts here, unlike Line.isConnected, which other methods use.
 */
public boolean isConnected()
{
 return (activeLine!=null && activeLine.getState()==3);
}
/**
 * Writes into a records folder under path, creating it when missing, in a file named by the
 * current millisecond count plus .wav. The canonical path goes to the device and is stored on the
 * active line. Returns false only when no line is active.
 */
public boolean startRecording(String path) throws Exception
{
 ResourceStore.toLog("startRecording path="+path+" activeLine="+activeLine);
 if(activeLine==null)
  return false;
 File dir=new File(path+"/records");
 if(!dir.exists())
  dir.mkdirs();
 File file=new File(dir,System.currentTimeMillis()+".wav");
 String filename=file.getCanonicalPath();
 device.startRecording(activeLine.getName(),filename);
 activeLine.setRecordingFile(filename);
 return true;
}
public void startFax()
{
 if(activeLine!=null && activeLine.isConnected())
  device.startFax(activeLine.getName());
}
public void stopFax()
{
 if(activeLine!=null && activeLine.isConnected())
  device.stopFax(activeLine.getName());
}
/**
 * The key goes to the device whether or not a line is active.
 */
public void keyPressed(char key)
{
 device.sendChar(key);
}
/**
 * Free-line allocator for dialing and incoming calls: the first line in list order that is in
 * state 0 and is not the active line, or null.
 */
public Line getLine()
{
 Enumeration en=lines.elements();
 while(en.hasMoreElements())
  {
   Line line=(Line)en.nextElement();
   if(line!=activeLine && line.getState()==0)
    return line;
  }
 return null;
}
public Line getRingingLine()
{
 Enumeration en=lines.elements();
 while(en.hasMoreElements())
  {
   Line line=(Line)en.nextElement();
   if(line.getState()==2)
    return line;
  }
 return null;
}
/**
 * party must be non-null; equals is called on it, so lines with a null connected number never
 * match.
 */
public Line findLine(String party)
{
 Enumeration en=lines.elements();
 while(en.hasMoreElements())
  {
   Line line=(Line)en.nextElement();
   if(party.equals(line.getConnectedNumber()))
    return line;
  }
 return null;
}
/**
 * Only attaches the properties to the named line; connectedNumber appears in the log alone.
 */
public void setOutgoingCall(String lineName, String connectedNumber, Map props)
{
 Line line=getLine(lineName);
 line.setCallProperties(props);
 ResourceStore.toLog("setOutgoingCall activeLine="+activeLine+
                     " lineName="+lineName+
                     " connectedNumber="+connectedNumber+
                     " props="+props);
}
/**
 * Synchronized on this Lines instance, the same monitor held by processEnter and by Answer's auto
 * case. Returns null to refuse the call, the active line when the caller is already one of its
 * conference members, an existing state-2 line for that number, or a newly allocated line in state
 * 2.
 */
public synchronized Line setIncomingCall(String calledNumber, String callingNumber, Map props)
{
 ResourceStore.toLog("setIncomingCall activeLine="+activeLine+
                     " callingNumber="+callingNumber+
                     " props="+props);
 if(activeLine!=null)
  {
   // Refuses any new call while the active line is dialing out (state 1) or is ringing with a call
   // id already set.
   if((activeLine.getState()==2 && activeLine.getCallId()!=null)||
      activeLine.getState()==1)
    return null;
   String confid=activeLine.getConferenceId();
   if(confid!=null)
    {
     // Conference ids list member numbers separated by #; an id of 201#305 with caller 305 returns
     // the active line unchanged.
     String []nums=confid.split("#");
     for(int i=0;i<nums.length;i++)
      if(nums[i].equals(callingNumber))
       return activeLine;
    }
  }
 Enumeration en=lines.elements();
 while(en.hasMoreElements())
  {
   Line ln=(Line)en.nextElement();
   if(ln.getState()!=0 && callingNumber.equals(ln.getConnectedNumber()))
    {
     ResourceStore.toLog("setIncomingCall line="+ln+
                         " state="+ln.getState()+
                         " r="+ln.getReject()
                         );
     // A repeat offer for a number already ringing is refused when that line has a call id and the
     // new properties are not empty; otherwise the new properties replace the old and the same
     // line is returned.
     if(ln.getState()==2)
      {
       if(ln.getCallId()!=null && !props.isEmpty())
        return null;
       ln.setCallProperties(props);
       return ln;
      }
     else if(ln.getState()==1 &&
             calledNumber!=null &&
             calledNumber.hashCode()>callingNumber.hashCode()) 
      {
       // Reached when this side is dialing the number that is calling in and the called number's
       // hash code is larger than the caller's; with a smaller or equal hash the search goes on
       // and a new line is allocated below.
       throw new IllegalStateException();
      }
    }
  }
 Line line=getLine();
 if(line==null)
  return null;
 line.setConnectedNumber(callingNumber);
 line.setCallProperties(props);
 line.setState(2);
 // An offer with empty properties still takes a line, which is dropped at once and returned.
 if(props.isEmpty())
  {
   dropCall(line.getName());
   return line;
  }
 // Priority order: auto answer when exactly one line has a call id and autooffhook is on;
 // extansMode when more than maxinlines lines have one; hold when autohold is on; otherwise
 // interactive. With maxinlines 2 and three lines counted, the default ANSWER_BUSY applies.
 int ansMode=ANSWER_INTERACTIVE;
 int c=getActiveLinesCount();
 if(c==1 && autooffhook)
  ansMode=ANSWER_AUTO;
 else if(c>maxinlines)
  ansMode=extansMode;
 else if(autohold)
  ansMode=ANSWER_HOLD;
 ResourceStore.toLog("setIncomingCall line="+line+
                     " activeLine="+activeLine+
                     " lines="+c+
                     " maxinlines="+maxinlines+
                     " ansMode="+ansMode+
                     " props="+props);
 switch(ansMode) {
  case ANSWER_INTERACTIVE: 
   // The ringing line becomes active only when no line has a call id. With ansmauto on, the
   // answering machine takes over after ansmdelay unless the line has left state 2 by then.
   if(c==0)
    setActiveLine(line); 
   if(ansmauto)
    setAnswerTimer(line,ansmdelay,ANSWER_MACHINE);
   line.fireAction("arise");
   break;
  case ANSWER_AUTO:
   // A zero delay connects at once through the line; a positive one lets an Answer thread connect
   // after offhookdelay.
   if(offhookdelay>0)
    setAnswerTimer(line,offhookdelay,ANSWER_AUTO);
   else
    line.setAutoconnect();
   break;
  case ANSWER_HOLD: setAnswerTimer(line,holddelay,ANSWER_HOLD); break;
  case ANSWER_BUSY: 
   // The line is cleared locally and null tells the caller the call was refused; the device is not
   // called here.
   line.clear(); 
   return null;
  case ANSWER_FWD: device.forwardCall(line.getName(),fwdNumber); break;
  // Machine mode starts after a fixed 1000 ms.
  case ANSWER_MACHINE: setAnswerTimer(line,1000,ANSWER_MACHINE); break;
 }
 return line;
}
/**
 * Runs only when RUN_APPLICATION is on and an application is set. callinfo is split on semicolons:
 * the first field is the calling number and the rest are key=value pairs, of which to and id are
 * used. A field without = makes substring throw, and the handler at the end prints the exception.
 */
public void setCallInfo(String callinfo, String username, String password)
{
 if(!execapp || application==null || application.length()==0)
  return;
try
 {
  String[] tokens=callinfo.split(";");
  final String callingNumber=tokens[0];
  // Calling numbers ending in *** skip both the launch and the arise notification.
  if(callingNumber.endsWith("***"))
   return;
  Hashtable t=new Hashtable();
  for(int i=1;i<tokens.length;i++)
   {
    int n=tokens[i].indexOf("=");
    t.put(tokens[i].substring(0,n),tokens[i].substring(n+1));
   }
  // Without parameters the application string is itself the template and app becomes null, which
  // selects the URL branch; with parameters the file is the program and the parameters are the
  // template.
  String app=application;
  String appstr=apprms;
  if(apprms.length()==0)
   {
    appstr=application;
    app=null;
   }
  // Each marker is replaced only at its first occurrence, and a missing to or id key is inserted
  // as the text null. This appstr is used only by the URL branch; the program branch fills markers
  // separately with substituteParameters.
  int n=appstr.indexOf("$");// calling
  if(n!=-1)
   appstr=appstr.substring(0,n)+callingNumber+appstr.substring(n+1);
  n=appstr.indexOf("*");// called
  if(n!=-1)
   appstr=appstr.substring(0,n)+t.get("to")+appstr.substring(n+1);
  n=appstr.indexOf("~");// id
  if(n!=-1)
   appstr=appstr.substring(0,n)+t.get("id")+appstr.substring(n+1);
  n=appstr.indexOf("|");// login
  if(n!=-1)
   appstr=appstr.substring(0,n)+username+appstr.substring(n+1);
  n=appstr.indexOf("^");// password
  if(n!=-1)
   appstr=appstr.substring(0,n)+password+appstr.substring(n+1);
  if(app==null)
   {
    // url
    if(appstr.startsWith("http://"))
     new URI(appstr);
   }
  else
   {
    // For a .class target index 0 is already a parameter; otherwise index 0 is the program path
    // and is skipped by the substitution.
    String[] args=getParametersArray(app,apprms);
    substituteParameters(args,(app.endsWith(".class")?0:1),"$*~|^",
                         new String[]{callingNumber,
                                      String.valueOf(t.get("to")),
                                      String.valueOf(t.get("id")),
                                      String.valueOf(username),
                                      String.valueOf(password)});
    // A .class target is loaded by the name before its last dot, so tools.Notify.class loads
    // tools.Notify, and its static main runs on this thread with the argument array; any other
    // target is started as a separate process.
    if(application.endsWith(".class"))
     {
      Class clazz=Class.forName(application.substring(0,application.lastIndexOf('.')));
      Class[] prmtypes=new Class[1];
      prmtypes[0]=args.getClass();
      Method m=clazz.getMethod("main",prmtypes);
      Object[] prms=new Object[1];
      prms[0]=args;
      m.invoke(null,prms);
     }
    else
     {
      Runtime run=Runtime.getRuntime();
      run.exec(args);
     }
   }
  // After a one second pause, the first free line that is not active, if any, fires arise.
  Thread.sleep(1000);
  Line line=null;
  Enumeration en=lines.elements();
  while(en.hasMoreElements())
   {
    Line ln=(Line)en.nextElement();
    if(ln!=activeLine && ln.getState()==0)
     {
      line=ln;
      break;
     }
   }
  if(line!=null)
   {
    line.fireAction("arise");
   }
  }
 catch(Exception ex)
  {
   ex.printStackTrace();
  }
}
/**
 * Each marker is replaced only once over all arguments from index from on, since done is shared
 * across the outer loop. With args -n, $, $, from 0 and calling number 100, the result is -n, 100,
 * $.
 */
private static void substituteParameters(String[] args, int from, String marks, String[] values)
{
 boolean[] done=new boolean[marks.length()];
 for(int i=from;i<args.length;i++)
  {
   StringBuffer sb=new StringBuffer();
   for(int j=0;j<args[i].length();j++)
    {
     char c=args[i].charAt(j);
     int k=marks.indexOf(c);
     if(k!=-1 && !done[k])
      {
       sb.append(values[k]);
       done[k]=true;
      }
     else
      sb.append(c);
    }
   args[i]=sb.toString();
  }
}
/**
 * Splits prms on spaces, keeping double-quoted text as one argument without its quotes; a quote
 * opens only at the start or after a space, so a"b stays one token. An unmatched opening quote
 * leaves the rest, quote included, to the plain space split. Non-.class applications come first:
 * run.sh with -a "x y" z gives run.sh, -a, x y, z.
 */
private String[] getParametersArray(String application, String prms)
{
 Vector v=new Vector();
 if(application.length()>0 && !application.endsWith(".class"))
  v.add(application);
 String str=prms;
 int n=str.indexOf('"');
 while(n!=-1)
  {
   if(n>0 && str.charAt(n-1)!=' ')
    {
     n=str.indexOf('"',n+1);
     continue;
    }
   StringTokenizer stz=new StringTokenizer(str.substring(0,n)," ");
   while(stz.hasMoreTokens())
    v.addElement(stz.nextToken());
   str=str.substring(n);
   n=str.indexOf('"',1);
   if(n==-1)
    break;
   v.addElement(str.substring(1,n));
   str=str.substring(n+1);
   n=str.indexOf('"');
  }
 StringTokenizer stz=new StringTokenizer(str," ");
 while(stz.hasMoreTokens())
  v.addElement(stz.nextToken());
 String[] args=new String[v.size()];
 v.copyInto(args);
 return args;
}
/**
 * Makes the named line active; if it is then in state 2, its video flag follows whether the device
 * video mode is anything but -1.
 */
public void answerCall(String lineName)
{
 setActiveLine(lineName);
 int linestate=activeLine.getState();
 if(linestate==2)
  {
   activeLine.setVideo(device.getVideoMode()!=-1);
  }
}
/**
 * With no active line, a line in state 2 is preferred; failing that, a non-empty number uses the
 * first line for video_call or a free line otherwise. An empty number with nothing ringing does
 * nothing.
 */
public synchronized void processEnter(String number)
{
 if(activeLine==null)
  {
   Line line=null;
   Enumeration en=lines.elements();
   while(en.hasMoreElements())
    {
     Line l=(Line)en.nextElement();
     if(l.getState()==2)
      {
       line=l;
       break;
      }
    }
   if(line==null)
    {
     if(number.length()==0)
      return;
     else if(number.equals("video_call"))
      line=(Line)lines.firstElement();
     else
      line=getLine();
     if(line==null)
      return;
    }
   setActiveLine(line);
   line.setActive(true);
  }
 int linestate=activeLine.getState();
 ResourceStore.toLog("processEnter activeLine="+activeLine+
                     " number="+number+
                     " linestate="+linestate);
 // States 11 and 12 ignore input, and state 2 answers on the device whatever the number is.
 if(linestate==11 || linestate==12)
  {
   // nothing to do in these states
  }
 else if(linestate==2)
  {
   device.answerCall();
   activeLine.setActive(true);
  }
 else if(number.equals("video_call"))
  {
   // The reinvite runs on a new thread only in states 3 or 5; the line name is captured in a final
   // local so the thread uses this line even if activeLine changes.
   final String videoLineName=activeLine.getName();
   if(linestate==3 || linestate==5)
    new Thread()
     {
      public void run()
       {
        device.reinvite(videoLineName);
       }
     }.start();
  }
 else if(number.equals(""))
  ;
 else
 switch (linestate) {
   // State 0 dials on the active line. States 3, 5, 9 and 10 swap the line and then fall through
   // to case 4, so the transfer runs after the swap; state 4 transfers directly. Other states
   // ignore the number.
   case 0: 
    makeCall(number,activeLine,null); break;
   case 3:
   case 5:
   case 9:
   case 10:
    device.swapCall(activeLine.getName());
   case 4:
    device.transferCall(number);
    activeLine.lineStateChanged(1,number);
    break;
  }
}
/**
 * With empty input the menu gets a list holding fwdNumber when one is set, otherwise an empty
 * list; with typed input the list is null and the input is passed on.
 */
public void lineActionMenu(Line line, int x, int y, String input)
{
 Vector fwdNumbers=null;
 if(input.length()==0)
  {
   fwdNumbers=new Vector();
   if(fwdNumber!=null && fwdNumber.length()>0)
    fwdNumbers.add(fwdNumber);
  }
 line.showActionMenu(activeLine,x,y,fwdNumbers,input);
}
public void lineActionMenu(Line line, int x, int y)
{ 
 line.showActionMenu(activeLine,x,y,null,"");
}
public void setAutoAnswer(boolean b)
{
 autooffhook=b;
}
/**
 * Each call starts a separate Answer thread that waits delay ms before acting.
 */
public void setAnswerTimer(Line line, int delay, int mode)
{
 Answer answer=new Answer(line,delay,mode);
 answer.start();
}
/**
 * Delayed action on one line: after the timeout it acts only if the line is still in state 2, so
 * answering or dropping the call in the meantime makes it do nothing.
 */
class Answer extends Thread
{
 Line line;
 int timeout;
 int ansmode;
 public Answer(Line line, int delay, int mode)
  {
   this.line=line;
   timeout=delay;
   ansmode=mode;
  }
 public synchronized void run()
  {
   if(timeout>0)
    {
     try
      {
       // Ends at the timeout or on interrupt; an interrupt goes straight to the state check.
       wait(timeout);
      }
     catch(InterruptedException ex){}
    }
   if(line.getState()!=2)
    return;
   switch (ansmode)
    {
     case ANSWER_BUSY: device.dropCall(line.getName()); break;
     case ANSWER_HOLD: device.answerOnHold(line.getName()); line.setHold(true); break;
     case ANSWER_AUTO: 
      device.stopPlayRing();
      device.playTone("Beep");
      // setActiveLine runs under the Lines monitor, the same one setIncomingCall and processEnter
      // hold.
      synchronized(Lines.this)
       {
        setActiveLine(line);
       }
      break;
     // The interactive mode shares the answering-machine action, with screening taken from
     // ansmscreening.
     case ANSWER_INTERACTIVE:
     case ANSWER_MACHINE:
      device.answerMachine(line.getName(),ansmscreening,ansmmaxtime);
      line.setAuto();
      break;
     case ANSWER_FWD:
      device.forwardCall(line.getName(),fwdNumber);
      break;
    }
  }
}
}
