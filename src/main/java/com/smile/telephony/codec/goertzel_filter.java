package com.smile.telephony.codec;

public class goertzel_filter {
	/// <summary>
	/// Value of sin(omega) where omega = 2*PI*float(targetFrequency)/float(samplingRate)
	/// </summary>
	float sine;
	/// <summary>
	/// Value of cos(omega) where omega = 2*PI*float(targetFrequency)/float(samplingRate)
	/// </summary>
	float cosine;
	/// <summary>
	/// Goertzel filter IIR filter coefficient
	/// </summary>
	float coeff;

	/// <summary>
	/// Q1 value of the Goertzel filter
	/// </summary>
	float q1;
	/// <summary>
	/// Q2 value of the Goertzel filter
	/// </summary>
	float q2;

	/// <summary>
	/// Constructs a goertzel filter and initialize coefficients
	/// </summary>
	/// <param name="targetFrequency">target frequency</param>
	/// <param name="samplingRate">input sampling rate</param>
	/// <param name="N">block size</param>
	public goertzel_filter(float targetFrequency, float samplingRate, int N) {
		Init(targetFrequency, samplingRate, N);
	}

        public void reset() {
            q1 = q2 = 0f;
        }
	/// <summary>
	/// Initialize the goertzel filter
	/// </summary>
	/// <param name="targetFrequency">target frequency</param>
	/// <param name="samplingRate">input sampling rate</param>
	/// <param name="N">block size</param>
	public void Init(float targetFrequency, float samplingRate, int N) {
		// calculate appropriate k
		int k = (int) (0.5 + ((targetFrequency * N) / samplingRate));
        float omega = (float) (2.0 * Math.PI * k) / N;
		// calculate sine and cosine
		sine = (float) Math.sin(omega);
		cosine = (float) Math.cos(omega);
		// calculate coefficient
		coeff = 2.0f * cosine;
                reset();
	}

	/// <summary>
	/// Process a single sample with the goertzel filter 
	/// </summary>
	/// <param name="sample">new input sample value</param>
	public void ProcessSample(float sample) {
		float q0;
		q0 = coeff * q1 - q2 + sample;
		q2 = q1;
		q1 = q0;
	}

	/// <summary>
	/// Get the processed result of a goertzel filter
	/// </summary>
	/// <returns>real part of the signal</returns>
	public float getReal() {
		return q1 - q2 * cosine;
	}
	/// <summary>
	/// Get the processed result of a goertzel filter
	/// </summary>
	/// <returns>imaginary part of the signal</returns>
	public float getImag() {
		return q2 * sine;
	}

	/// <summary>
	/// Get the processed result of a goertzel filter as a squared signal magnitude
	/// </summary>
	/// <returns>squared magnitude of the signal</returns>
	public float getMagnitudeSquared() {
		return q1 * q1 + q2 * q2 - q1 * q2 * coeff;
	}
}
