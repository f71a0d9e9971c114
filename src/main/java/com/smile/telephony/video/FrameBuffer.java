/*
 * Queues video frames in order of their 32-bit, 90 kHz timestamps and can decode them on a
 * background thread first. Without a decoder, put sends a frame straight to putFrame, which sorts
 * it into buffer; with one, put appends it to dbuffer, and the thread started by setDecoder (run)
 * feeds each one through decodeFrame, which sorts the decoded picture into buffer. get takes the
 * next frame out, either the oldest or, with a jitter delay, one chosen against a local playout
 * clock. putFrame, get and the other edits of buffer lock on buffer itself; decodeFrame,
 * setImageFormat and the codec close in setDecoder lock on this object.
 */
package com.smile.telephony.video;

import com.smile.telephony.codec.video.Codec;

import java.io.IOException;
import java.util.Vector;

import smile.util.ResourceStore;

/**
   Frame buffer
*/
public class FrameBuffer implements Runnable{
    
    /**
     * Output queue, oldest timestamp first.
     */
    private Vector<Frame> buffer = new Vector<Frame>();
    /**
     * Encoded frames waiting for the decoder thread; filled only while a decoder is set.
     */
    private Vector<Frame> dbuffer = new Vector<Frame>();
    
    private boolean disposed = false;
    private Codec decoder;
    /**
     * 45000 units is 0.5 s at 90 kHz; putFrame drops frames older than this, measured from the
     * frame just inserted.
     */
    private int maxqueuetime = 45*1000; // 90 kHz timestamp units
    /**
     * Zero turns the jitter delay off, and get then returns the oldest frame.
     */
    private int jtime = 0; // 90 kHz timestamp units
    /**
     * Offset between the local clock (in 90 kHz units) and the newest queued timestamp; 0 means
     * not yet measured, so the next get measures it.
     */
    private long rel; 
    private int decodedBytes;
    private int decodedFrames;
    /**
     * While set, put rejects non-key frames until a key frame arrives; decode failures and leaving
     * pause mode set it.
     */
    private boolean decoderError;
    private boolean ignoreError;
    private boolean snapshotMode;
    private boolean pauseMode;
    
    private int frameWidth;
    private int frameHeight;
    private String pixelFormat;
    
    private int inputWidth;
    private int inputHeight;
    private String inputPixelFormat;
    
    /**
     * Aspect ratio last applied by setImageFormat; set back to 0 when the decoder is removed, so
     * the next call applies it again.
     */
    private float inratio;  //aspect ratio
    
    private Thread decoderThread;
    
     /**
       Sets the jitter buffer in ms
    */
    public void setJitterBuffer(int msec){
        // Converts milliseconds to 90 kHz units, e.g. 100 ms gives 9000.
        jtime = msec * 90;
    }
    
    /**
       Gets the jitter buffer in ms
    */
    public int getJitterBuffer(){
        return jtime/90;
    }
    
    /**
       Sets pause mode
       @param on            <I>true</I> if is pause mode is on
    */
    public void setPauseMode(boolean on) {
        // Leaving pause sets the error flag, so decoding restarts only at a key frame; both queues
        // are emptied on every call.
        if (pauseMode && !on)
            decoderError=true;
        pauseMode = on;
        buffer.clear();
        dbuffer.clear();
    }
    
    /**
       Return <I>true</I> if is pause mode is on
    */
    public boolean isPauseMode() {
        return pauseMode;
    }
    
    /**
       Enables snaphot mode
    */
    public void setSnapshotMode(boolean on) {
        snapshotMode = on;
    }
        
    /**
       If <i>true</i> decoder errors are ignored
    */
    public void setIgnoreDecoderError(boolean on) {
        ignoreError = on;
    }
        
    /**
       Puts frame into buffer
       @param frame the frame
    */
    public boolean put(Frame frame) throws IOException{
        if (disposed) throw new IOException("Buffer disposed");
        // Returns true when the frame is taken or deliberately dropped, and false only when a
        // non-key frame is refused while the decoder waits for a key frame.
        if (pauseMode) return true;
        if (decoder!=null) {
            if (frame.isKey()) decoderError=false;
            else {
                if (decoderError) return false;
                // In snapshot mode only key frames reach the decoder.
                if (snapshotMode) return true;
            }    
            dbuffer.add(frame);
        }
        else putFrame(frame);
        return true;
    }
        
    /**
       Puts frame into buffer
       @param frame the frame
    */
    private void putFrame(Frame frame){
        synchronized (buffer) {
            int i;
            // Walks back from the tail while the new frame is older. A negative difference that is
            // still below 0xFFFFFF after adding 0xFFFFFFFF counts as a wrap: with a tail of
            // 0xFFFFFF00 and a new stamp of 0x10, the sum is 271, so the frame goes after the
            // tail.
            for (i=buffer.size(); i>0;i--){
                long diff = frame.timestamp-buffer.elementAt(i-1).timestamp;
                if (diff>=0) break;
                diff+=0xFFFFFFFFL;
                if (diff<0xFFFFFFL) break; // timestamp wrapped around
            }
            buffer.insertElementAt(frame,i);
            
            // Looks for the newest frame older than maxqueuetime relative to the inserted frame;
            // that frame and all before it are removed. If none qualifies, i ends at -1 and
            // nothing is removed. Example: inserted 100000, earlier 50000 gives a difference of
            // 50000, above 45000, so it is dropped.
            for (i--;i>=0;i--){
                long diff = frame.timestamp-buffer.elementAt(i).timestamp;
                if (diff<0) diff+=0xFFFFFFFFL;
                if (diff>maxqueuetime){
                    break;
                }
            }
            for(;i>=0;i--) buffer.removeElementAt(i);
        }
    }
    
    /**
       Gets next frame from buffer
    */
    public Frame get() throws IOException{
        if (disposed) throw new IOException("Buffer disposed");
        synchronized (buffer) {
            if (buffer.isEmpty()) return null;
            Frame f = null;
            // Jitter mode. The newest queued stamp minus rel predicts where playout should be; the
            // predicted stamp becomes the reference when it has passed the newest frame, and
            // otherwise rel is measured again.
            if (jtime>0){
                long laststamp = buffer.lastElement().timestamp;
                long thisstamp = System.currentTimeMillis()*90L & 0xFFFFFFFFL;
                long diff = thisstamp-laststamp;
                if (diff<0) diff+=0xFFFFFFFFL;
                if (rel==0) rel=diff;
                else{
                    long stamp = thisstamp-rel;
                    if (stamp<0) stamp+=0xFFFFFFFFL;
                    if (laststamp<stamp) laststamp = stamp;
                    else rel=diff;
                }
                int i;
                // Picks the newest frame at least jtime behind the reference and removes it
                // together with every older frame. Example: jtime 9000, reference 190000, frames
                // 170000, 180000 and 185000 give 180000, and 170000 is discarded. If none
                // qualifies, null is returned and the queue is left as it was.
                for (i=buffer.size()-1;i>=0;i--){
                    diff = laststamp-buffer.elementAt(i).timestamp;
                    if (diff<0) diff+=0xFFFFFFFFL;
                    if (diff>=jtime){
                        f = buffer.elementAt(i);
                        break;
                    }
                }
                if (f!=null)
                    for(;i>=0;i--) buffer.removeElementAt(i);
            }
            else f = buffer.remove(0);
            return f;
        }
    }
    
    /**
       Clears the buffer
    */
    public void reset(){
        // Only the output queue and the playout offset are cleared; dbuffer keeps its frames.
        buffer.clear();
        rel = 0;
    }
    
    /**
       Disposes the buffer
    */
    public void dispose(){
        // Closes the codec and waits for the decoder thread before the flag makes put and get
        // throw.
        setDecoder(null);
        disposed = true;
    }
    
    /**
       Returns size of buffer
    */
    public int getSize(){
        return buffer.size();
    }

    /**
       Sets input frame format
       @param width         input frame width
       @param height        input frame height
       @param pixfmt        pixel format
    */
    public void setInputFormat(int width, int height, String pixfmt) {
        inputWidth = width;
        inputHeight = height;
        inputPixelFormat = pixfmt;
    }
    
    /**
       Returns input pixel format
    */
    public String getInputPixelFormat() {
        return inputPixelFormat;
    }
    
    /**
       Returns input frame width
    */
    public int getInputWidth() {
        return inputWidth;
    }
    
    
    /**
       Returns input frame height
    */
    public int getInputHeight() {
        return inputHeight;
    }
    
    
    /**
       Sets output frame format
       @param width         frame width
       @param height        frame height
       @param pixfmt        pixel format
    */
    public synchronized void setImageFormat(int width, int height, String pixfmt, boolean force) {
        // A zero dimension leaves everything unchanged.
        if (width==0 || height==0)
            return;
        frameWidth = width;
        frameHeight = height;
        pixelFormat = pixfmt;
        // Without a decoder this is just width/height, so no fitting follows.
        float aspect_ration = getAspectRatio();
        // The new size is already stored even when this returns early.
        if (aspect_ration==0 || (aspect_ration==inratio && !force))
            return;
        
        if (!Float.isNaN(aspect_ration)) {
            // Shrinks one side to fit the ratio inside the requested box. With a ratio of 16/9,
            // 640x480 becomes 640x360; with a ratio of 1.0, it becomes 480x480.
            if (width<height*aspect_ration) frameHeight=(int)(width/aspect_ration);
            else frameWidth=(int)(height*aspect_ration);
        }
        inratio = aspect_ration;
        
        ResourceStore.toLog("setImageFormat aspect_ration="+aspect_ration
            +" frameWidth="+frameWidth+" frameHeight="+frameHeight+" pixelFormat="+pixelFormat);

        if (decoder!=null) decoder.setImageFmt(frameWidth,frameHeight,pixelFormat);
    }
    
    /**
       Returns output pixel format
    */
    public String getImagePixelFormat() {
        return pixelFormat;
    }
    
    /**
       Returns image width
    */
    public int getImageWidth() {
        return decoder!=null ? decoder.getWidth() : frameWidth;
    }
    
    
    /**
       Returns image height
    */
    public int getImageHeight() {
        return decoder!=null ? decoder.getHeight() : frameHeight;
    }
    
    
    /**
       Returns image format string
    */
    public String getImageFormat() {
        return decoder!=null ? decoder.getWidth()+"x"+decoder.getHeight() : frameWidth+"x"+frameHeight;
    }
    
    /**
       Returns aspect ratio
    */
    public float getAspectRatio() {
        // Without a decoder, 0/0 gives NaN, which setImageFormat skips.
        return decoder!=null ? decoder.getAspectRatio() : (float) frameWidth/(float) frameHeight;
    }
    
    /**
       Returns decoder
    */
    public Codec getDecoder() {
        return decoder;
    }
    
    
    /**
       Sets decoder
    */
    public void setDecoder(Codec codec) {
        if (codec==null && decoder!=null) {
            // Closing under this lock waits for any decodeFrame call in progress, which then sees
            // a null decoder.
            synchronized (this) {
                decoder.close_codec();
                decoder = null;
            }
            inratio=(float)0 ;
        }
        decoder = codec;
        // A new codec resets the counters, drops stale encoded frames and starts a decoder thread.
        if (codec!=null){
            decodedBytes = 0;
            decodedFrames = 0;
            dbuffer.clear();
            decoderThread=new Thread(FrameBuffer.this);
            decoderThread.start();
        }
        else
            if (decoderThread!=null)
                try {
                    // Waits for the thread to notice that the decoder is null and exit; an
                    // interrupt is ignored.
                    decoderThread.join();
                }
                catch (java.lang.InterruptedException ie){}
    }
    
    /**
       Returns number of decoded bytes
    */
    public int getDecodedBytes() {
        return decodedBytes;
    }

    /**
       Returns number of decoded frames
    */
    public int getDecodedFrames() {
        return decodedFrames;
    }
    
    /**
       Returns name of decoder
    */
    public String getCodecName() {
        return decoder!=null ? decoder.toString() : "null";
    }


    /**
       Runs decoder thread
    */    
    public void run() {
        ResourceStore.toLog(FrameBuffer.this+" run decoder thread");
        
        long dtime = 0;
        int fcount = 0;

        try{Thread.sleep(50);} catch (Exception ie) {}
        
        while(!disposed && decoder!=null){
            try{
                // find next frame to decode
                Frame frame=null;
                // Scans from the newest frame for the latest key frame and discards everything
                // before it. Either way frame ends up being dbuffer[0], the oldest frame or that
                // key frame, which the next step removes.
                int i=dbuffer.size()-1;
                while(i>=0) {
                    frame = dbuffer.elementAt(i);
                    if (frame.isKey()) {
                        while(--i!=-1) dbuffer.removeElementAt(i);
                        break;
                    }
                    i--;
                } 
                if (frame!=null){
                    dbuffer.removeElementAt(0);
                    long s = System.currentTimeMillis();
                    decodeFrame(frame);
                    dtime += System.currentTimeMillis()-s;
                    fcount++;
                }
                else Thread.sleep(10);
                
            }
            catch(Exception e) {
                // Errors are logged and the loop keeps going.
                ResourceStore.error("decodeFrame",e);
            }
        }
        ResourceStore.toLog(this+" decoder thread ended fcount="+fcount+" avtime="+(fcount!=0 ? dtime/fcount : 0));
    }


    /**
       Decodes frame
    */    
    private synchronized boolean decodeFrame(Frame frame) {
        if (decoder==null)
            return true;
        byte data[] = frame.getData();
        if (data==null || data.length==0)
            return true;
        // Input bytes are counted even if decoding fails.
        decodedBytes+=data.length;
        // Runs at most once: each branch returns or breaks.
        while(true) try {
            data = decoder.process(data, data.length);
            // A frame marked no-reference is dropped without flagging an error.
            if (decoder.isNoReference()) {
                return true;
            }
            if (decoder.isError()) {
                if (!ignoreError) decoderError=true;
                return false;
            }
            if (decoder.isCorruptedFrame()){
                if (!ignoreError) decoderError=true;
                return false;
            }
            break;
        }
        catch(Exception e) {data=null; break;}
        // A thrown exception leaves data null.
        if (data==null) {
            if (!ignoreError) decoderError=true;
            return true;
        }
        // An empty result means no picture came out of this input, so nothing is queued.
        if (data.length==0) return true;
        decodedFrames++;
        
        // The decoded picture keeps the input timestamp for ordering in putFrame.
        Frame outputFrame = new Frame(data,frame.getTimestamp());
        outputFrame.width = decoder.getOutWidth();
        outputFrame.height = decoder.getOutHeight();
        outputFrame.pixformat = decoder.getPixelFormat();
        // Row size is 4 or 3 bytes per pixel for RGBA or RGB24, and 1.5 for any other format, e.g.
        // width 640 gives 960.
        if (outputFrame.pixformat.equals("RGBA")) outputFrame.bytesPerRow = outputFrame.width*4;
        else if (outputFrame.pixformat.equals("RGB24"))outputFrame.bytesPerRow = outputFrame.width*3;
        else outputFrame.bytesPerRow = (int)(outputFrame.width*1.5); 
        putFrame(outputFrame);
        decoderError=false;
        return true;
    }

}
