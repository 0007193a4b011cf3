/*
 * Buffers written bytes in arrays borrowed from a Volley ByteArrayPool instead of fresh
 * allocations. The constructor borrows the first array, each write grows through ensureCapacity
 * before delegating to the superclass, and close or finalize hands the current array back to the
 * pool.
 */
package app.volley;

import com.android.volley.toolbox.ByteArrayPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PooledByteArrayOutputStream extends ByteArrayOutputStream{
    private final ByteArrayPool pool;

    public PooledByteArrayOutputStream(ByteArrayPool pool, int size){
        this.pool = pool;
        // Requests below 256 are raised to 256, so a size of 0 still gives a usable buffer.
        this.buf = pool.getBuf(Math.max(size, 256));
    }

    // Grows to twice the needed size, taking the new buffer from the pool and returning the old one.
    private void ensureCapacity(int len){
        if(this.count + len > this.buf.length){
            // With count 300 and a 10-byte write, the pool is asked for 620 bytes.
            byte[] newbuf = pool.getBuf((this.count + len) * 2);
            System.arraycopy(this.buf, 0, newbuf, 0, this.count);
            pool.returnBuf(this.buf);
            this.buf = newbuf;
        }

    }

    public void close() throws IOException{
        this.pool.returnBuf(this.buf);
        // Clearing buf after returning it stops this stream from writing into an array the pool
        // may give to someone else.
        this.buf = null;
        super.close();
    }

    public void finalize(){
        this.pool.returnBuf(this.buf);
    }

    public synchronized void write(int oneByte){
        this.ensureCapacity(1);
        super.write(oneByte);
    }

    public synchronized void write(byte[] buffer, int offset, int len){
        this.ensureCapacity(len);
        super.write(buffer, offset, len);
    }
}
