package smile.cti.client;

public interface LineEventListener{
    /**
     * Called on line state changed
     * @param line the line whose state changed
     */
    public void stateChanged(LineInfo line);
    
    /**
    * Called on line identity changed.
    */
    public void identityChanged(LineInfo line);
    
    /**
    * Called on line session recording state changed
    */
    public void setRecording(LineInfo line, boolean recording);
    
    /**
    * Called on line transcription state changed
    */
    public void setTranscriptionState(LineInfo line, boolean onOff);    
}
