/*
 * Computes an Adler-32 checksum over a byte range, continuing from a previous value: the low 16
 * bits hold s1, the running byte sum, and the high 16 bits hold s2, the sum of every s1, both
 * reduced modulo 65521.
 */
package com.pingan.frame.util.jzlib;

/**
 * 摘要算法：Adler32
 */
final class Adler32 {
  // largest prime smaller than 65536
  private static final int BASE=65521;
  private static final int NMAX=5552;
  long adler32(long adler, byte[] buf, int index, int len){
    if(buf == null){return 1L;}
    long s1=adler&0xffff;
    long s2=(adler>>16)&0xffff;
    int k;
    while(len > 0) {
      // At most NMAX bytes are summed before each modulo; e.g. adler 1 and one byte 97 give s1 98,
      // s2 98, result (98<<16)|98.
      k=len<NMAX?len:NMAX;
      len-=k;
      while(k>=16){
		s1+=(buf[index++]&0xff); s2+=s1;
		s1+=(buf[index++]&0xff); s2+=s1;
		s1+=(buf[index++]&0xff); s2+=s1;
		s1+=(buf[index++]&0xff); s2+=s1;
		s1+=(buf[index++]&0xff); s2+=s1;
		s1+=(buf[index++]&0xff); s2+=s1;
		s1+=(buf[index++]&0xff); s2+=s1;
		s1+=(buf[index++]&0xff); s2+=s1;
		s1+=(buf[index++]&0xff); s2+=s1;
		s1+=(buf[index++]&0xff); s2+=s1;
		s1+=(buf[index++]&0xff); s2+=s1;
		s1+=(buf[index++]&0xff); s2+=s1;
		s1+=(buf[index++]&0xff); s2+=s1;
		s1+=(buf[index++]&0xff); s2+=s1;
		s1+=(buf[index++]&0xff); s2+=s1;
		s1+=(buf[index++]&0xff); s2+=s1;
		k-=16;
      }
      if(k!=0){
		do{
		  s1+=(buf[index++]&0xff); s2+=s1;
		}
		while(--k!=0);
      }
      s1%=BASE;
      s2%=BASE;
    }
    return (s2<<16)|s1;
  }
}
