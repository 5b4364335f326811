package com.veltetec.xj.data.aicdataanalysis;

public class Complex
{
	private final double re;   // the real part
	private final double im;   // the imaginary part
	
	public Complex(double real, double imag)
	{
		re = real;
		im = imag;
	}
	
	/**
	 *
	 * 局部最大峰值
	 */
	public static FreDomainPara[] findPeaks(float[] xData, int fs, int fftlen){
		// Returns null for 4 or fewer samples. Otherwise it returns the four largest values in the
		// scan, not local maxima.
		int inputDataLength = xData.length;
		if (inputDataLength<=4)
			return null;
		FreDomainPara[] fd = new FreDomainPara[4];
		for (int i = 0; i < fd.length; i++)
		{
			fd[i] = new FreDomainPara();
			fd[i].M = 0.0f;
			fd[i].Fre = 0.0f;
		}
		fd[0].M = xData[0];
		float ff = (float)fs / (float)fftlen; //计算频率间隔
		
		
		for (int i = 1; i < inputDataLength; i++) {
			// With >=, a later equal value takes the higher slot.
			if (xData[i] >= fd[0].M){ //最大值
				fd[3].M = fd[2].M;
				fd[3].Fre = fd[2].Fre;
				fd[2].M = fd[1].M;
				fd[2].Fre = fd[1].Fre;
				fd[1].M = fd[0].M;
				fd[1].Fre = fd[0].Fre;//现行的最大值
				fd[0].M = xData[i];
				// Fre holds the bin index during the scan and is converted to Hz below. With fs
				// 1000 and fftlen 1024, index 10 becomes about 9.77 Hz.
				fd[0].Fre = i;
			} else if (xData[i] < fd[0].M && xData[i] >= fd[1].M){ //次大值
				fd[3].M = fd[2].M;
				fd[3].Fre = fd[2].Fre;
				fd[2].M = fd[1].M;
				fd[2].Fre = fd[1].Fre;//现行的次大值
				fd[1].M = xData[i];
				fd[1].Fre = i;
			} else if (xData[i] < fd[1].M && xData[i] >= fd[2].M){ //3大值
				fd[3].M = fd[2].M;
				fd[3].Fre = fd[2].Fre;//现行的3大值
				fd[2].M = xData[i];
				fd[2].Fre = i;
			} else if (xData[i] < fd[2].M && xData[i] >= fd[3].M){ //4大值
				fd[3].M = xData[i];
				fd[3].Fre = i;
			}
		}
		for (int kk = 0; kk < fd.length; kk++)
			fd[kk].Fre *= ff;
			
		return fd;
	}

	
	
	// compute the DFT of x[] using Cooley-Tukey FFT
	public static Complex[] fft(Complex[] x)
	{
		int n = x.length;
		int i, j;
		
		// base case
		if (n == 1)
		{
			return new Complex[] { x[0] };
		}
		
		// radix 2 Cooley-Tukey FFT
		if (n % 2 != 0)
		{
			// This check runs at every level of recursion, so any length that is not a power of
			// two fails at some depth.
			throw new RuntimeException("N is not a power of 2");
		}
		
		// fft of even terms
		Complex[] q = new Complex[n / 2];
		for (j = 0; j < (n / 2); j++)
		{
			q[j] = x[j * 2];
		}
		Complex[] q0 = fft(q);
		
		// fft of odd terms
		for (j = 0; j < (n / 2); j++)
		{
			// q can be refilled because fft returns new arrays and keeps no reference to q.
			q[j] = x[j * 2 + 1];
		}
		Complex[] q1 = fft(q);
		
		// combine
		Complex[] y = new Complex[n];
		for (i = 0; i < (n / 2); i++)
		{
			// Twiddle angle -2πi/n. For n=4 and i=1 it is -π/2, so wk = (0, -1).
			double kth = -i * 2 * Math.PI / n;
			Complex wk = new Complex(Math.cos(kth), Math.sin(kth));
			y[i] = q0[i].add(wk.multiply(q1[i]));
			y[i + (n / 2)] = q0[i].subtract(wk.multiply(q1[i]));
		}
		return y;
	}
	
	// return abs/modulus/magnitude
	public double magnitude()
	{
		return Math.hypot(re, im);
	}
	
	// return a new Complex object whose value is (this + b)
	public Complex add(Complex b)
	{
		Complex a = this;
		double real = a.re + b.re;
		double imag = a.im + b.im;
		return new Complex(real, imag);
	}
	
	// return a new Complex object whose value is (this - b)
	public Complex subtract(Complex b)
	{
		Complex a = this;
		double real = a.re - b.re;
		double imag = a.im - b.im;
		return new Complex(real, imag);
	}
	
	// return a new Complex object whose value is (this * b)
	public Complex multiply(Complex b)
	{
		Complex a = this;
		double real = a.re * b.re - a.im * b.im;
		double imag = a.re * b.im + a.im * b.re;
		return new Complex(real, imag);
	}
	
	// return a string representation of the invoking Complex object
	@Override
	public String toString()
	{
		if (im == 0)
		{
			return re + "";
		}
		if (re == 0)
		{
			return im + "i";
		}
		if (im < 0)
		{
			return re + " - " + (-im) + "i";
		}
		return re + " + " + im + "i";
	}
}
