/*
 * Turns an index into a text string by splitting a stored byte entry and running it through
 * ByteCodec.decode. decodeString is the only entry point: it checks the index, then, under one
 * lock, copies the entry's last four bytes into a shared key buffer and the bytes before them into
 * a shared output buffer. It decodes that output buffer in place and builds the String from the
 * decoded bytes. The two buffers are static and shared by all callers, which is why every use of
 * them happens while the lock is held. Any failure yields an empty string rather than an
 * exception. Callers in this program use entry 1 (TrialPrompt) and entry 23 (main).
 */
package game.jewelxmas;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import game.engine.ByteCodec;

/**
 * Holds only static members, so nothing here needs an instance.
 */
public class ObfuscatedStrings {

	/**
	 * Serialises decodeString so two threads never fill key and out at the same time. Without it,
	 * one call could overwrite another's key or payload mid-decode and both results would come out
	 * wrong.
	 */
	private static Lock l=new ReentrantLock();
	
	/**
	 * Receives the last four bytes of the entry being decoded. It is reused on every call, so its
	 * contents only mean something while the lock is held.
	 */
	private static byte[] key=new byte[4];
	/**
	 * Scratch space for the payload, which is decoded in place. Its 256-byte size caps payloads at
	 * 256 bytes, so an entry can be at most 260 bytes long including its key; a longer one makes
	 * the arraycopy below throw, and the call returns an empty string. Bytes past the current
	 * payload keep leftovers from earlier calls, but they never reach the result because only the
	 * first length-4 bytes are read.
	 */
	private static byte[] out=new byte[256];

	// The last four bytes of each entry are its key
	private static final byte[][] data={
			{
				(byte)-126, (byte)-9, (byte)16, (byte)104, 
				(byte)-69, (byte)-61, (byte)102, (byte)112, 
				(byte)-82, (byte)-13, (byte)99, (byte)-117, 
				(byte)-15, (byte)-13, (byte)37, (byte)117, 
				(byte)-79, (byte)-71, (byte)30, (byte)120, 
				(byte)-7, (byte)-36, (byte)40, (byte)-121, 
				(byte)-49, (byte)2, (byte)49, (byte)-117, 
				(byte)1, (byte)-24, (byte)61, (byte)-103, 
				(byte)-48, (byte)4, (byte)46, (byte)79, 
				(byte)-36, (byte)8, (byte)52, (byte)-91, 
				(byte)-42, (byte)14, (byte)69, (byte)87, 
				(byte)-40, (byte)23, (byte)-114, (byte)-81, 
				(byte)-35, (byte)32, (byte)63, (byte)95, 
				(byte)-43, (byte)24, (byte)64, (byte)-102, 
				(byte)-32, (byte)28, (byte)-103, (byte)-60, 
				(byte)-121, (byte)127, (byte)11  
			},
			{
				(byte)-99, (byte)-8, (byte)97, (byte)-104, 
				(byte)-115, (byte)-69, (byte)75, (byte)-111, 
				(byte)-95, (byte)8, (byte)77, (byte)-96, 
				(byte)-113, (byte)8, (byte)108, (byte)-17, 
				(byte)-101, (byte)46, (byte)-20  
			},
			{
				(byte)-35, (byte)-101, (byte)-93, (byte)-18, 
				(byte)-3, (byte)-66, (byte)-100, (byte)-69, 
				(byte)-26, (byte)-116, (byte)-85, (byte)-113, 
				(byte)-47, (byte)-31, (byte)-37  
			},
			{
				(byte)103, (byte)50, (byte)58, (byte)55, 
				(byte)105, (byte)55, (byte)69, (byte)119, 
				(byte)115, (byte)64, (byte)73, (byte)63, 
				(byte)121, (byte)63, (byte)57, (byte)120, 
				(byte)-126, (byte)68, (byte)82, (byte)125, 
				(byte)-126, (byte)70, (byte)85, (byte)75, 
				(byte)-114, (byte)71, (byte)86, (byte)-113, 
				(byte)-127, (byte)5, (byte)95, (byte)90, 
				(byte)29  
			},
			{
				(byte)-36, (byte)-102, (byte)-36, (byte)-128, 
				(byte)-44, (byte)-80, (byte)-52, (byte)109, 
				(byte)-28, (byte)-117, (byte)6, (byte)109, 
				(byte)-24, (byte)-109, (byte)-43, (byte)122, 
				(byte)-20, (byte)-94, (byte)9, (byte)-88, 
				(byte)-11, (byte)-87, (byte)4  
			},
			{
				(byte)3, (byte)12, (byte)-111, (byte)-95, 
				(byte)27, (byte)62, (byte)-113, (byte)-116, 
				(byte)38, (byte)24, (byte)-91, (byte)-104, 
				(byte)18, (byte)44, (byte)-71, (byte)-100, 
				(byte)45, (byte)20, (byte)-96, (byte)-91, 
				(byte)37, (byte)32, (byte)-91, (byte)-46, 
				(byte)113, (byte)103, (byte)-2, (byte)-27  
			},
			{
				(byte)45, (byte)126, (byte)-23, (byte)55, 
				(byte)61, (byte)84, (byte)-21, (byte)54, 
				(byte)52, (byte)109, (byte)-6, (byte)42, 
				(byte)62, (byte)115, (byte)14, (byte)55, 
				(byte)17, (byte)95, (byte)17, (byte)-106, 
				(byte)75  
			},
			{
				(byte)-95, (byte)-35, (byte)-13, (byte)95, 
				(byte)-71, (byte)-17, (byte)-12, (byte)74, 
				(byte)-76, (byte)-18, (byte)-16, (byte)99, 
				(byte)-82, (byte)-19, (byte)-12, (byte)96, 
				(byte)-99, (byte)-45, (byte)-74, (byte)-128, 
				(byte)35  
			},
			{
				(byte)-9, (byte)32, (byte)-71, (byte)-38, 
				(byte)-25, (byte)50, (byte)-69, (byte)-45, 
				(byte)-6, (byte)11, (byte)-54, (byte)-7, 
				(byte)-9, (byte)20, (byte)-73, (byte)-22, 
				(byte)-21, (byte)-123, (byte)115, (byte)-58, 
				(byte)-82  
			},
			{
				(byte)-1, (byte)-128, (byte)1, (byte)61, 
				(byte)-39, (byte)67, (byte)-77, (byte)49, 
				(byte)-31, (byte)111, (byte)-73, (byte)46, 
				(byte)-26, (byte)63, (byte)14, (byte)62, 
				(byte)-39, (byte)-114, (byte)18, (byte)127, 
				(byte)-18, (byte)-113, (byte)4, (byte)87, 
				(byte)-90, (byte)-126, (byte)-2, (byte)90, 
				(byte)-86, (byte)-114, (byte)29, (byte)78, 
				(byte)-82, (byte)-95, (byte)6, (byte)99, 
				(byte)-78, (byte)-93, (byte)12, (byte)80, 
				(byte)-15, (byte)-87, (byte)42, (byte)90, 
				(byte)-10, (byte)95, (byte)39, (byte)84, 
				(byte)-66, (byte)-106, (byte)50, (byte)98, 
				(byte)-62, (byte)-101, (byte)27, (byte)90, 
				(byte)23, (byte)107, (byte)38, (byte)102, 
				(byte)-3, (byte)-78, (byte)-21, (byte)100, 
				(byte)32, (byte)115, (byte)66, (byte)104, 
				(byte)5, (byte)-70, (byte)-13, (byte)-128, 
				(byte)17, (byte)-83, (byte)69, (byte)122, 
				(byte)44, (byte)127, (byte)56, (byte)-119, 
				(byte)48, (byte)-48, (byte)81, (byte)-65, 
				(byte)26, (byte)-58, (byte)86, (byte)-61, 
				(byte)27, (byte)-52, (byte)74, (byte)-102, 
				(byte)58, (byte)-46, (byte)71, (byte)-59, 
				(byte)-83, (byte)17, (byte)-116, (byte)75  
			},
			{
				(byte)-66, (byte)110, (byte)87, (byte)94, 
				(byte)-32, (byte)112, (byte)91, (byte)38, 
				(byte)-65, (byte)110, (byte)83, (byte)97, 
				(byte)-85, (byte)127, (byte)-5, (byte)5, 
				(byte)58, (byte)62  
			},
			{
				(byte)32, (byte)113, (byte)78, (byte)120, 
				(byte)28, (byte)-128, (byte)10, (byte)56, 
				(byte)102, (byte)-121, (byte)103, (byte)-118, 
				(byte)13, (byte)123, (byte)96, (byte)48, 
				(byte)20, (byte)69, (byte)92, (byte)-123, 
				(byte)40, (byte)121, (byte)115, (byte)61, 
				(byte)114, (byte)14, (byte)57, (byte)31  
			},
			{
				(byte)-107, (byte)-5, (byte)120, (byte)-11, 
				(byte)-63, (byte)-16, (byte)107, (byte)-15, 
				(byte)-59, (byte)-16, (byte)118, (byte)-55, 
				(byte)-61, (byte)-10, (byte)122, (byte)-54, 
				(byte)-78, (byte)-69, (byte)121, (byte)6, 
				(byte)-48, (byte)-3, (byte)119, (byte)22, 
				(byte)-70, (byte)-61, (byte)-116, (byte)14, 
				(byte)18, (byte)-26, (byte)-118, (byte)25, 
				(byte)-56, (byte)8, (byte)-113, (byte)29, 
				(byte)26, (byte)-22, (byte)-117, (byte)23, 
				(byte)-25, (byte)22, (byte)-100, (byte)-23, 	
				(byte)-45, (byte)26, (byte)-90, (byte)27, 
				(byte)-31, (byte)45, (byte)94, (byte)-15, 
				(byte)-70, (byte)27, (byte)-105, (byte)52, 
				(byte)-33, (byte)38, (byte)96, (byte)58, 
				(byte)-6, (byte)42, (byte)-91, (byte)54, 
				(byte)54, (byte)41, (byte)-93, (byte)45, 
				(byte)-25, (byte)44, (byte)-66, (byte)62, 
				(byte)62, (byte)68, (byte)-85, (byte)53, 
				(byte)-18, (byte)46, (byte)-70, (byte)74, 
				(byte)-9, (byte)-5, (byte)-73, (byte)71, 
				(byte)6, (byte)-1, (byte)-56, (byte)71, 
				(byte)5, (byte)3, (byte)-65, (byte)86, 
				(byte)17, (byte)62, (byte)-54, (byte)19, 
				(byte)-43, (byte)-119, (byte)5, (byte)-99  
			},
			{
				(byte)29, (byte)65, (byte)86, (byte)-73, 
				(byte)89, (byte)71, (byte)58, (byte)-57  
			},
			{
				(byte)44, (byte)-80, (byte)106, (byte)67, 
				(byte)5, (byte)121, (byte)-53, (byte)19, 
				(byte)77  
			},
			{
				(byte)34, (byte)-68, (byte)49, (byte)-4, 
				(byte)8, (byte)-90, (byte)47, (byte)-59, 
				(byte)23, (byte)-59, (byte)51, (byte)10, 
				(byte)19, (byte)1, (byte)55, (byte)-1, 
				(byte)48, (byte)-50, (byte)82, (byte)-57, 
				(byte)98, (byte)-103, (byte)57, (byte)6, 
				(byte)55, (byte)-44, (byte)74, (byte)13, 
				(byte)49, (byte)17, (byte)77, (byte)18, 
				(byte)64, (byte)-61, (byte)91, (byte)17, 
				(byte)62, (byte)-36, (byte)80, (byte)-27, 
				(byte)70, (byte)-36, (byte)89, (byte)34, 
				(byte)57, (byte)-30, (byte)87, (byte)-29, 
				(byte)109, (byte)-45, (byte)77, (byte)-99  
			},
			{
				(byte)25, (byte)-121, (byte)-83, (byte)-128, 
				(byte)50, (byte)-113, (byte)-89, (byte)126, 
				(byte)60, (byte)-25, (byte)-55, (byte)125, 
				(byte)65, (byte)-97, (byte)-69, (byte)73, 
				(byte)67, (byte)-79, (byte)-48, (byte)-116, 
				(byte)73, (byte)-87, (byte)-73, (byte)-113, 
				(byte)83, (byte)-9, (byte)-64, (byte)-116, 
				(byte)91, (byte)-74, (byte)-58, (byte)-118, 
				(byte)89, (byte)-11, (byte)12, (byte)109, 
				(byte)86, (byte)-66, (byte)-49, (byte)-110, 
				(byte)97, (byte)7, (byte)-24, (byte)-105, 
				(byte)81, (byte)11, (byte)-43, (byte)-89, 
				(byte)105, (byte)15, (byte)-41, (byte)-86, 
				(byte)100, (byte)-50, (byte)32, (byte)-91, 
				(byte)109, (byte)-54, (byte)-25, (byte)117, 
				(byte)111, (byte)-51, (byte)40, (byte)-85, 
				(byte)121, (byte)-48, (byte)0, (byte)-68, 
				(byte)116, (byte)-49, (byte)48, (byte)-79, 
				(byte)126, (byte)-36, (byte)-14, (byte)-56, 
				(byte)-54, (byte)-22, (byte)-10, (byte)-51, 
				(byte)-50, (byte)-16, (byte)-12, (byte)-48, 
				(byte)-109, (byte)-20, (byte)64, (byte)-48, 
				(byte)-109, (byte)-10, (byte)-5, (byte)-45, 
				(byte)-48, (byte)93, (byte)-3, (byte)-55, 
				(byte)25  
			},
			{
				(byte)-17, (byte)48, (byte)120, (byte)9, 
				(byte)-120, (byte)-69, (byte)122, (byte)51, 
				(byte)40  
			},
			{
				(byte)9, (byte)-90, (byte)74, (byte)28, 
				(byte)22, (byte)-72, (byte)81, (byte)36, 
				(byte)25, (byte)-79, (byte)78, (byte)13, 
				(byte)41, (byte)-30, (byte)70, (byte)-119, 
				(byte)43, (byte)-63, (byte)105, (byte)34, 
				(byte)50, (byte)-53, (byte)70, (byte)36, 
				(byte)51, (byte)-65, (byte)74, (byte)41, 
				(byte)56, (byte)88, (byte)-26, (byte)2, 
				(byte)79  
			},
			{
				(byte)-50, (byte)17, (byte)-102, (byte)41, 
				(byte)-44, (byte)14, (byte)-114, (byte)45, 
				(byte)-27, (byte)11, (byte)-110, (byte)101, 
				(byte)-58, (byte)40, (byte)-76, (byte)126, 
				(byte)-7, (byte)53, (byte)-67, (byte)-127, 
				(byte)-116, (byte)74, (byte)-60, (byte)10  
			},
			{
				(byte)-40, (byte)-61, (byte)-116, (byte)-33, 
				(byte)-56, (byte)-120, (byte)-108, (byte)-44, 
				(byte)-44, (byte)-54, (byte)-107, (byte)-103, 
				(byte)-14, (byte)-9, (byte)-71, (byte)-4, 
				(byte)-41, (byte)-36, (byte)-97, (byte)-28, 
				(byte)-36, (byte)-29, (byte)-92, (byte)-28, 
				(byte)-17, (byte)-101, (byte)-29, (byte)-5, 
				(byte)-92, (byte)-84, (byte)-7, (byte)-93  
			},
			{
				(byte)74, (byte)-46, (byte)78, (byte)8, 
				(byte)-107, (byte)24, (byte)-36  
			},
			{
				(byte)-75, (byte)42, (byte)56, (byte)-89, 
				(byte)-103, (byte)45, (byte)55, (byte)-1, 
				(byte)-91, (byte)61, (byte)51, (byte)-53, 
				(byte)-91, (byte)54, (byte)55, (byte)-50, 
				(byte)-81, (byte)57, (byte)59, (byte)-46, 
				(byte)-89, (byte)62, (byte)-121, (byte)-11, 
				(byte)-90, (byte)68, (byte)84, (byte)-46, 
				(byte)-85, (byte)65, (byte)-101, (byte)-64, 
				(byte)-67, (byte)81, (byte)75, (byte)29, 
				(byte)-8, (byte)-114, (byte)-3, (byte)70, 
				(byte)92, (byte)-41  
			},
			{
				(byte)111, (byte)-39, (byte)-56, (byte)42, 
				(byte)-28, (byte)10, (byte)-45, (byte)107, 
				(byte)-46, (byte)32, (byte)-53, (byte)67, 
				(byte)-99, (byte)103, (byte)-106, (byte)-66, 
				(byte)119, (byte)-87, (byte)67  
			},
			{
				(byte)-19, (byte)-126, (byte)29, (byte)-68, 
				(byte)-13, (byte)-121, (byte)26, (byte)-20, 
				(byte)-23, (byte)-112, (byte)30, (byte)-60, 
				(byte)6, (byte)-104, (byte)40, (byte)2, 
				(byte)-9, (byte)-109, (byte)35, (byte)-52, 
				(byte)-8, (byte)-100, (byte)43, (byte)11, 
				(byte)-6, (byte)-74, (byte)57, (byte)20, 
				(byte)5, (byte)-33, (byte)93, (byte)-6, 
				(byte)7, (byte)-82, (byte)53, (byte)28, 
				(byte)33, (byte)-84, (byte)64, (byte)25, 
				(byte)5, (byte)-76, (byte)48, (byte)12, 
				(byte)19, (byte)-70, (byte)65, (byte)-113, 
				(byte)-17, (byte)119, (byte)-106  
			},
			{
				(byte)-114, (byte)62, (byte)114, (byte)-123, 
				(byte)-108, (byte)67, (byte)109, (byte)-27, 
				(byte)-118, (byte)68, (byte)113, (byte)-115, 
				(byte)-91, (byte)68, (byte)123, (byte)-37, 
				(byte)-104, (byte)79, (byte)120, (byte)-18, 
				(byte)83, (byte)2, (byte)-81  
			}			
	};
	
	/**
	 * Returns the decoded text of entry index, or an empty string for a negative or too-large
	 * index and for any failure while decoding. Entry 1 is 19 bytes long: bytes 15 to 18 become
	 * the key and bytes 0 to 14 the payload, so its result is built from 15 decoded bytes.
	 */
	public static String decodeString( final int index )
	{
		// Default return value. It is only replaced once the String has been built, so an
		// exception anywhere in the try leaves it empty.
		String result="";
		// The bounds check runs before locking, so a bad index never takes the lock and never
		// reaches data[index].
		if ( (index<0) || (index>=data.length) )
			return result;
		// Taken outside the try, so finally only unlocks a lock this thread actually holds. If
		// lock() sat inside the try and failed, unlock() would throw IllegalMonitorStateException.
		l.lock();
		try
		{		
			// The entry itself is only read; every change happens in the copies held in key and
			// out.
			byte[] data2must=data[index];			
			// Copies the tail four bytes into key. An entry shorter than four bytes gives a
			// negative source position, so arraycopy throws IndexOutOfBoundsException and the
			// catch turns that into an empty result.
			System.arraycopy(data2must, data2must.length-4, key, 0, 4);
			// The payload length is computed as data2must.length-4 in each step, so the copy, the
			// decode and the String all cover exactly the same bytes.
			System.arraycopy(data2must, 0, out, 0, data2must.length-4);
			// Only the effect on the first length-4 bytes of out is used, because the String below
			// is read from out. Whatever the decoder leaves there becomes the text, and anything
			// it throws is caught.
			ByteCodec.decode(out, key, data2must.length-4);
			// Builds the text with the platform default charset. Passing the length keeps stale
			// bytes from earlier, longer entries out of the result.
			result=new String(out, 0 , data2must.length-4);
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			// Runs both on success and after a caught exception, so a failed decode never leaves
			// the lock held and blocks later callers.
			l.unlock();
		}
		// Returned after unlocking. The String keeps its own copy of the bytes, so later calls
		// that reuse out do not change it.
		return result;
	}	
}
