/*
 * Wraps a native signal-processing library behind a Java object. A static block loads the library
 * once, when the class is initialized. Each instance obtains a native handle from init, and every
 * public method is synchronized and forwards to a native counterpart with that handle. The
 * configuration setters, the per-frame render and process calls, and resampling all act on the
 * same native state, and destroy releases it and sets the handle to -1.
 */
package com.smile.telephony.audio;

import java.io.File;

/**
 * Класс актунаясьного шумоподавления.
 */
public class SignalProcessor {
	public static String nativeLibraryPathPrefix ;
	public static String nativeLibrarySuffix;
	public static boolean isPresent;

	static{
		// The library is looked up in the bin folder of the working directory. On macOS and Linux
		// the lib prefix is appended, so the file becomes bin/libdsp.dylib or bin/libdsp.so, while
		// Windows uses bin/dsp.dll.
		nativeLibraryPathPrefix = System.getProperty("user.dir") + File.separator
				+ "bin" + File.separator;
		String os = System.getProperty("os.name").toLowerCase();
		System.out.println("Library os: "+os);
		if(os.startsWith("windows")){
			nativeLibrarySuffix =".dll";
		} else if(os.startsWith("mac")){			
			nativeLibrarySuffix =".dylib";
			nativeLibraryPathPrefix += "lib";
			System.out.println("Library nativeLibraryPathPrefix: " + nativeLibraryPathPrefix);
		} else if(os.startsWith("linux")){
			nativeLibrarySuffix =".so";
			nativeLibraryPathPrefix += "lib";
		}
		// An explicit load by path is tried first, and any Throwable it raises is printed. The
		// library is then searched by name on java.library.path. isPresent stays false only if
		// both attempts fail, and class initialization itself does not throw.
		try {
			System.load(nativeLibraryPathPrefix + "dsp" + nativeLibrarySuffix);
			isPresent=true;
			System.out.println("Library : " + nativeLibraryPathPrefix + "dsp"
					+ nativeLibrarySuffix + " is loaded");
		} catch(Throwable t){
			System.out.println(t);
			try {
				System.loadLibrary("dsp");			
				isPresent=true;
			} catch (Throwable ex){
				System.out.println(ex);
			}
		}
	}
	
	//AGC
  public final static int AGC_ANALOG = 1;
  /**
   * Mode values meant for setAGC.
   */
  public final static int AGC_DIGITAL = 2;
  public final static int AGC_FIXED = 3;  
	
  /**
   * Opaque native pointer returned by init. Every native call receives it as it stands, including
   * after destroy has set it to -1.
   */
  private long handle;
  
  /**
   * Builds a new processor on every call, so synchronized only serializes construction and no
   * instance is shared.
   */
  public static synchronized SignalProcessor getInstance(
      int frameSize, int samplingRate, int scSamplingRate) {
    return new SignalProcessor(frameSize,samplingRate,scSamplingRate);
  }

	//frameSize - длина фрейма
	//samplingRate - частота дискретизации
	//scSamplingRate - частота дискретизации звуковой карты
  public SignalProcessor(int frameSize, int samplingRate, int scSamplingRate) {
    // Native state is created here, so calling this without a loaded library raises
    // UnsatisfiedLinkError.
    handle = init(frameSize,samplingRate,scSamplingRate);
  }

  //Освобождение ресурсов обработчиков
  public synchronized void destroy() {
    destroy(handle);
    // Marks that the native resources were released; the Java methods still forward this value if
    // they are called afterwards.
    handle = -1;
  }	

  //Сброс состояния обработчиков
  public synchronized void reset() {
    reset(handle);
  } 

//Осуществляет обработку потока.
  public synchronized int process(byte[] frame) {
    // Returns whatever integer the native side reports for this frame.
    return process(handle,frame);
  } 
  
  //Установка фильтров
  public synchronized void setFilter() {
    setFilter(handle);
  } 
	 
	//Voice Activity Detection
	public synchronized void setVAD(int mode) {
		setVAD(handle,mode);
	}
	
	//АРУ
	public synchronized void setAGC(int mode) {
		setAGC(handle,mode);
	}  

	//Устанавливает уровень чувствительности АРУ
	public synchronized void setAGCLevel(int level) {
		setAGCLevel(handle,level);
	}  
	
	//Устанавливает уровень сжатия сигнала АРУ
	public synchronized void setAGCCompressionGain(int level) {
		setAGCCompressionGain(handle,level);
	}  

	//Шумоподавление
	public synchronized void setNoiseSuppression(int mode) {
		setDenoise(handle,mode);
	}

	//Эхоподавление
	//delay - задержка
	public synchronized void setEchoCancellation(int delay) {
		setEchoCancellation(handle,delay);
	}

	//Записываем фрейм в обработчик звука
	public synchronized void render(byte[] frame) {
		render(handle,frame);
	}

	//Создаем ресемплер
	//inrate - исходная частота в Hz, outrate - требуемая частота в Hz
	public synchronized int setResampler(int inrate, int outrate) {
		// Configures the native resampler for the two rates given in Hz and returns its status
		// code; resample then converts input into the caller-supplied output array.
		return setResampler(handle,inrate,outrate);
	}

	//Ресемплинг
	//input - исходные данные, output - результат ресемплинга
	public synchronized void resample(byte[] input,byte[] output) {
		resample(handle,input,output);
	}

   public synchronized void setSoundCaptureLevel(int level) {
    setSoundCaptureLevel(handle,level);
  } 

   public synchronized int getSoundCaptureLevel() {
    // The level is read back from the native state rather than cached on the Java side.
    return getSoundCaptureLevel(handle);
  } 

  /**
   * Each native method takes the handle explicitly, so the Java object holds no other native
   * state.
   */
  private native long init(int frameSize, int samplingRate,int scSamplingRate);

  private native void destroy(long handle);
  
  private native void reset(long handle);
  
  private native void setFilter(long handle);
  
	private native void setVAD(long handle,int mode);
	
	private native void setAGC(long handle,int mode);
	private native void setAGCLevel(long handle,int level);
	private native void setAGCCompressionGain(long handle,int level);
	 
	private native void setDenoise(long handle,int mode);
  
	private native void setEchoCancellation(long handle,int delay);

	private native void render(long handle,byte[] frame);

  private native int process(long handle, byte[] input);

	private native void resample(long handle,byte[] input, byte[] output);
	 
	private native int setResampler(long handle,int inrate, int outrate);

  private native void setSoundCaptureLevel(long handle, int level);
  private native int getSoundCaptureLevel(long handle);
}
