/*
 * Wraps an InputStream with a 16 KiB read-ahead buffer, so that many small reads, such as the ones
 * DataInputStream makes, are served from memory instead of from the source. The unread bytes are
 * buffer[bufferPos, bufferLimit). Every read and skip path either takes bytes from that window or
 * empties and refills it, and large requests bypass it. mark saves a copy of the unread window and
 * marks the source behind it, so reset can restore both together. readCalls and bufferHits only
 * count calls, and calls served from the buffer.
 */
import java.io.IOException;
import java.io.InputStream;

public final class BufferedReadStream extends InputStream 
{
		/**
		 * Sized once by the constructor; every refill writes from index 0.
		 */
		private byte[] buffer = null;
		/**
		 * Count of valid bytes in buffer; 0 means the buffer is empty.
		 */
		private int bufferLimit = 0;
		/**
		 * Index of the next unread byte; bufferPos >= bufferLimit means the next read must refill.
		 */
		private int bufferPos = 0;
		private int readCalls = 0;
		private int bufferHits = 0;
		private InputStream source = null;
		/**
		 * The unread window saved by mark and replayed by reset.
		 */
		private byte[] markedBytes = new byte[0];
	public BufferedReadStream(InputStream in) 
	{
		source = in;
		this.buffer = new byte[16 * 1024];
	}
	
    public final int available() throws IOException 
    {
        int available = this.source.available();
        // The source no longer counts bytes it has already handed to the buffer, so those are
        // added.
        int buffered = this.bufferLimit - this.bufferPos;
        return (available + buffered);
    }
    
    public final void close() throws IOException 
    {
        this.source.close();
    }

    public final void mark(int readLimit) 
    {
    	System.out.println("BufferedInputStream mark ");
        // The source is marked after these bytes were taken from it, so they are saved here to be
        // replayed after reset; Math.max turns a position past the limit into an empty copy.
        int left = Math.max(0, this.bufferLimit - this.bufferPos);
        this.markedBytes = new byte[left];
        System.arraycopy(this.buffer, this.bufferPos, this.markedBytes, 0, left);
        this.source.mark(readLimit);
    }

    public final void reset() throws IOException 
    {
    	System.out.println("BufferedInputStream reset ");
        this.source.reset();
        // Once the source rewinds, the saved bytes go back to the front of the buffer, so reading
        // resumes with them and then continues from the source at its mark.
        System.arraycopy(this.markedBytes, 0, this.buffer, 0, this.markedBytes.length);
        this.bufferPos = 0;
        this.bufferLimit = this.markedBytes.length;
    }

    public final boolean markSupported() 
    {
    	System.out.println("BufferedInputStream markSupported ");
        // Support is exactly the source's, because reset depends on the source's own reset.
        return this.source.markSupported();
    }

    public final long skip(long n) throws IOException
    {
    	this.readCalls++;
        // A move that stays inside the buffer, including a backward move, only shifts bufferPos.
        // Landing exactly on bufferLimit takes the source path with toSkip = 0.
        if (((this.bufferPos + n) < this.bufferLimit) && ((this.bufferPos + n) >= 0L))	
        {
            this.bufferPos += (int)n;
            this.bufferHits++;
            return n;
        }
        // Buffered bytes count toward n. For example, pos 100, limit 16384 and n 20000 give toSkip =
        // 3716. The buffer is then emptied.
        long toSkip = n - (this.bufferLimit - this.bufferPos);
        // The source may skip fewer bytes than asked, so the total returned can be below n.
        long sourceSkipped = this.source.skip(toSkip);
        long bufferSkipped = this.bufferLimit - this.bufferPos;
        this.bufferLimit = this.bufferPos = 0;
        return bufferSkipped + sourceSkipped;
    }
    /**
     * Keeps reading until len bytes arrive or the source reports end of stream, because one read
     * call may return fewer. Returns the count gathered, which is 0 at end of stream; on an
     * exception it returns what was read before it.
     */
    private static int safeRead(InputStream source_, byte[] b, int off, int len) 
    {
    	int n = 0;
    	int total=0;
    	try
    	{
	        while (n < len) 
	        {
	            // Each call asks only for the bytes still missing and places them after those
	            // already read.
	            int count = source_.read(b, off + n, len - n);
	            if (count == -1) 
	            {
	                break;
	            }
	            n += count;total += count;
	        }
    	}catch(Exception e)
    	{
    		GameApp.hookResume();
    		new StringBuffer().append("safeRead -> Cann't read ").append(len).append(" bytes get ").append(total).append(" buf:").append(b.length).toString();
    		GameApp.hookStop();
    	}
        return n;
    }
    public final int read(byte[] b,int off,int len)throws IOException
    {
    	this.readCalls++;
        if (this.bufferPos >= this.bufferLimit) // beyond boundary
        {
            if (len < this.buffer.length)	//small read
            {
            	// The refill asks for a full buffer, and safeRead keeps reading until 16384 bytes
            	// or end of stream, so one refill serves many later small reads.
            	this.bufferLimit = safeRead(this.source, this.buffer, 0, this.buffer.length);
                this.bufferPos = 0;
                // An empty refill means end of stream; a zero-length request falls through and
                // returns 0.
                if (this.bufferLimit == 0 && len > 0) return -1;
                int bufferLeft = this.bufferLimit - this.bufferPos;
                int numRead = (len > (bufferLeft)) ?(bufferLeft) : len;
                System.arraycopy(this.buffer, this.bufferPos, b,off, numRead);
                this.bufferPos += numRead;
                return numRead;
            }
            else	//large read
            {
                // Requests of at least the buffer size go straight into the caller's array, which
                // avoids an extra copy. len is at least 16384 here, so safeRead's 0 can only mean
                // end of stream and becomes -1.
                int numRead = safeRead(this.source, b,off, len);
                return (numRead == 0) ? -1 : numRead;
            }
        }
        else // within boundary
        {
            int bufferLeft = this.bufferLimit - this.bufferPos;
            // Copies no more than the buffer holds.
            int numRead = ((len > bufferLeft)? bufferLeft : len);
            System.arraycopy(this.buffer,this.bufferPos, b, off,numRead);
            off += numRead;
            len -= numRead; // bytes left
            this.bufferPos += numRead;
            this.bufferHits++;
            if (len > 0) 
            { // reached boundary
                // Compares with the limit of the buffer just drained: a smaller remainder is
                // served through a refill, and a larger one is read direct. Example: limit 16384,
                // pos 16000 and len 1000 copy 384, leave 616, refill, copy 616 and return 1000.
                if (len < this.bufferLimit) 
                {
                	this.bufferLimit = safeRead(this.source, this.buffer, 0, this.buffer.length);
                    this.bufferPos = 0;
                    // An empty refill leaves only the bytes already copied, and that count is
                    // returned.
                    if (this.bufferLimit != 0) 
                    {
                        int numRead_ = ((len > this.bufferLimit)? this.bufferLimit : len);							
                        System.arraycopy(this.buffer,this.bufferPos, b,off,numRead_);
                        this.bufferPos = numRead_;
                        numRead += numRead_;
                    }
                } 
                else 
                {
                    // A single source read that may return fewer bytes; -1 or 0 adds nothing, so
                    // only the buffered count is returned.
                    int numRead_ = this.source.read(b,off, len);
                    if (numRead_ > 0) numRead += numRead_;
                }
            }
            return numRead;
        }
    }
    final public int read(byte[] b) throws IOException 
    {
        return read(b, 0, b.length);
    }
    final public int read() throws IOException 
    {
    	this.readCalls++;
        if (this.bufferPos >= this.bufferLimit) // beyond boundary
        {
        	// One read of up to a full buffer, with no loop as in safeRead. -1 at end of stream is
        	// clamped to 0, so the buffer stays empty and -1 is returned below.
        	this.bufferLimit = Math.max(0, this.source.read(this.buffer));
        	this.bufferPos = 0;
        } 
        else 
        {
        	this.bufferHits++;
        }
        if(this.bufferPos < this.bufferLimit)
        {
        	// Masks to 0..255 so that a data byte is never mistaken for the -1 end marker.
        	return (this.buffer[bufferPos++] & 0xff);
        }
		return -1;
    }
}
