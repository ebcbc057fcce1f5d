/*
 * Decodes a block-structured audio stream into a circular sample buffer that it shares with a
 * StreamPlayer, and serves that buffer to readers. readHeader (after an optional setHeader) parses
 * the stream header, builds the Decoder and calls initBlocks, which reads the block table, sizes a
 * ring of frame slots and loads the first frame. readNextBlock is then called repeatedly: it
 * decodes one block to PCM and pushes it as 16-bit samples through writeShort when an audio line
 * exists, or as mu-law bytes through writeMuLaw and writeByte otherwise. Consumers take data
 * through read, readByte or drainSource. The player's buffer, readIndex, writeIndex and
 * bytesBuffered are shared state, and the synchronized methods coordinate through wait/notifyAll
 * with timeouts.
 */
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class  MuLawEncodingInputStream extends FilterInputStream implements Flags 
{

    /**
     * Running total of units taken from the ring by readByte, read and drainSource.
     */
    public volatile int readCount = 0;
    /**
     * Set to 1 when a read finds the player paused; the next bulk read records firstReadCount and
     * firstReadTime, then clears it.
     */
    public volatile int readStartPending = 1;
    public volatile int firstReadCount = 0;
    /**
     * Stays at Long.MAX_VALUE until the first bulk read after start or after a pause stamps the
     * wall-clock time.
     */
    public volatile long firstReadTime = Long.MAX_VALUE;
    /**
     * Returned for every requested byte while paused; readByte and read update it, and 0x7f is
     * also what silent mode writes.
     */
    public byte lastSample = 0x7f;
    public boolean eof = false;
    /**
     * Recorded by readByte while it waits, so writeByte can give up once this thread has died.
     */
    public Thread readerThread = null;
    /**
     * Recorded by writeByte, so readByte can give up once this thread has died.
     */
    public Thread writerThread = null;
    public boolean closed = false;
    public boolean headerOnly = false;

    // Header fields
    public byte[] header = new byte[26];
    /**
     * readHeader replaces this with the digit in the fourth header byte for extended headers;
     * plain headers keep the default.
     */
    public int version = 3; // version of format used
    public int blockSize;
    public int channels;
    public int sampleCount;
    public int sampleRate;
    public double ratio;
    public boolean primed = false; // header was supplied through setHeader()
    public boolean extendedHeader = false;
    /**
     * True for versions 2 to 4.
     */
    public boolean hasCrc;
    public int checksum;
    public boolean silent = false;
    public Decoder decoder;
    /**
     * Both are allocated in readHeader: pcmBuffer holds blockSize samples and byteBuffer holds
     * blockSize * 2 bytes.
     */
    public short[] pcmBuffer;
    public byte[] byteBuffer;

    // Constants
    public static final int MULAW_BIAS = 0x84;
    /**
     * Caps magnitudes in toMuLaw so that adding MULAW_BIAS stays within 15 bits: 32635 + 132 =
     * 32767.
     */
    public static final int MULAW_CLIP = 32635;

    // Position marking stuff
    public int headerOffset = 0; // Bytes read from the stream
    public int bytesConsumed = 0; // Sum of the block lengths read
    public int blocksRead = 0; // Number of blocks consumed
    public int frameCount = 0; // Number of blocks decoded
    public int samplesWritten = 0; // Samples used to fill fifo buffer
    /**
     * Advanced once per frame by adjustedLength, using frameRate as the step.
     */
    public int position = 0;
    public int startOffset = 0; // headerOffset where playback began

    /**
     * Shared player state: the ring buffer with its indexes and count, the audio throttle, the
     * pause and fallback flags, and the wrapped input stream.
     */
    public StreamPlayer buffer;
    public int slotCount;
    /**
     * Ring of frame buffers. readFrame fills slots[writeSlot], sets its status to 1 and advances
     * writeSlot modulo slotCount; it waits while the target slot still has status 1.
     */
    public volatile Slot slots[];
    public volatile int writeSlot = 0;
    public volatile int readSlot = 0;

    // Internal stuff
    public int frameBytes = 0;
    public int stallCount = 0; // times readFrame() waited for a free slot

    // For statistics only
    public int framesDecoded = 0;
    public int packetCount = 0;
    public int silentFrames = 0;

    // Frame header information. Only some of these fields are decoded here
    public int sequence;
    public int frameRate;
    public int totalSamples;
    public boolean ready = false;
    public int sequenceCheck = 0;
    /**
     * Number of blocks left in the current frame, taken from the low 14 flag bits. readNextBlock
     * decrements it once per call and loads the next frame when it reaches zero.
     */
    public short remainingFrames;

    // Read stuff
    public int totalBlocks;
    public int lastBlock;

    /**
     * Reads from the player's input stream, so every header, frame and block read in this class
     * consumes that stream.
     */
    public MuLawEncodingInputStream(StreamPlayer buffer)
    {
        super(buffer.input);
        this.buffer = buffer;
    }

    /**
     * Setting eof and waking waiters makes a blocked readByte return -1 and a blocked writeByte
     * return without storing its byte.
     */
    public synchronized void close() throws IOException 
    {
        if (!closed) 
        {
            super.close();
            eof = true;
            notifyAll();
        }
    }

    // Returns lastSample if paused
    public synchronized int readByte() throws IOException 
    {
        // Counts down only while the writer thread is known to be dead; with a 50 ms wait per
        // pass, 200 tries allow about ten seconds before the exception.
        int tries = 200;
        // If we're paused, then return quietly the buffer is paused.
        if (buffer.paused) 
            return lastSample;

        // Wait for there to be some data
        while (buffer.bytesBuffered < 1) 
        {
            readerThread = Thread.currentThread();
            // Give up once the writer thread has died and the retries run out.
            if ((writerThread != null) && (!writerThread.isAlive())) 
            {
                if (--tries < 0) 
                    throw new IOException(unscramble("\017I\011K\004nK\037K\037+NMQ\037!L\035G\017"));
            }
            if (eof) 
                return -1;

            // Wakes a writer blocked in writeByte or writeShort waiting for room, before this
            // thread waits in turn.
            notifyAll();
            try 
            {
                wait(50);
            }
            catch (java.lang.InterruptedException e) 
            {
                throw new java.io.InterruptedIOException();
            }
        }

        // Takes the byte at readIndex and wraps the index: with bufferSize 8000 and readIndex
        // 7999, the next read starts at 0.
        lastSample = buffer.buffer[buffer.readIndex];
        if (silent) 
        {
            // While silent, report the silence value instead of the buffered sample
            lastSample = 127;
        }
        // The buffered byte is consumed even in silent mode, so silence does not stall the writer.
        readCount++;
        buffer.bytesBuffered--;
        buffer.readIndex++;
        buffer.readIndex %= buffer.bufferSize;

        return lastSample;
    }

    // Returns -1 at EOF; fills the request with lastSample if paused
    public synchronized int read(byte[] b, int off, int len) throws IOException 
    {
        int read;
        int remaining;

        // A request for zero or fewer bytes returns 0 without waiting or touching the ring.
        if (len < 1) 
            return 0;

        // Return -1 immediately if we are eof and have no bytes to return.
        if ((buffer.bytesBuffered < 1) && eof) 
            return -1;

        if (buffer.paused) 
        {
            // Re-arms the first-read timing so the first real read after a pause is timestamped.
            readStartPending = 1;
            for (int j = 0; j < len; j++) 
            {
                b[off + j] = lastSample;
            }
            return len;
        }

        // the first byte goes through readByte(), which waits for data
        b[off++] = (byte) readByte();

        // After the first byte, the rest is capped at what is already buffered and is never waited
        // for. Example: len 10, first byte taken, len 9, bytesBuffered 4, so read is 4 and the
        // method returns 5.
        len -= 1;
        read = (buffer.bytesBuffered < len) ? buffer.bytesBuffered : len;

        if (read == 0) 
            return 1; // a one byte read

        remaining = read;

        // A request of more than 400 bytes beyond the first marks the player as streaming.
        if (len > 400) 
            buffer.streaming = true;

        while (remaining > 0) 
        {
            // Copies in at most two pieces, up to the end of the array and then from index 0.
            // Example: bufferSize 100, readIndex 90, remaining 25 copies 10 bytes, then 15.
            int toWrap = buffer.bufferSize - buffer.readIndex;
            // Is this amount going to pass the end of the buffer?
            int bytes = (remaining < toWrap) ? remaining : toWrap;

            if (silent) 
            {
                for (int j = 0; j < bytes; j++) 
                {
                    b[j + off] = 0x7f;
                }
            }
            else 
            {
                // Copy as many bytes as there are, wrap them around the
                // buffer if necessary.
                System.arraycopy(buffer.buffer, buffer.readIndex, b, off, bytes);
            }
            remaining -= bytes;
            off += bytes;
            buffer.readIndex += bytes;
            buffer.readIndex %= buffer.bufferSize;
        }
        // Only the first bulk read after start or after a pause records the count and time.
        if (readStartPending == 1)
        {
            firstReadCount = readCount;
            firstReadTime = System.currentTimeMillis();
        }
        readStartPending = 0;
        buffer.bytesBuffered -= read;
        readCount += read;
        // Keeps the last byte delivered, which is 0x7f when silent, so a later pause repeats it.
        lastSample = b[off - 1];
        return read + 1; // number of bytes read including the single byte eaten
    }

    /**
     * Waits in one-second steps until the ring has room. It throws if the reader thread has died,
     * and returns without storing if eof is set, so a closed stream drops the byte.
     */
    public synchronized void writeByte(byte b) throws IOException 
    {
        writerThread = Thread.currentThread();

        // wait until there is room, so unread data is not overwritten
        while (buffer.bytesBuffered >= buffer.bufferSize) 
        {
            if ((readerThread != null) && (!readerThread.isAlive())) 
                throw new IOException(unscramble("\017I\011K\004nN\010C\017+NMQ\037!L\035G\017"));

            // Wakes a reader blocked in readByte before this thread waits.
            notifyAll();
            if (eof) 
                return;

            try 
            {
                wait(1000);
            }
            catch (java.lang.InterruptedException e) 
            {
                throw new java.io.InterruptedIOException();
            }
        }
        // Stores the byte, counts it and advances writeIndex modulo bufferSize.
        buffer.buffer[buffer.writeIndex] = b;
        buffer.bytesBuffered++;
        buffer.writeIndex++;
        buffer.writeIndex %= buffer.bufferSize;
    }

    /**
     * Makes reads return silence and, when an audio line exists, mutes the throttle to match.
     */
    public void setSilent(boolean silent) 
    {
        this.silent = silent;
        if (buffer.throttle.line != null) 
            buffer.throttle.setMute(this.silent);
    }

    // returns 0 if no data or paused, -1 if at eof, 1 if nothing could be moved,
    // else the number of samples written
    public int drainSource() 
    {
        // Moves as many buffered units as the throttle reports free straight to the audio line. It
        // never blocks waiting for data and is not synchronized; readNextBlock calls it while
        // waiting for room.
        int i, read, remaining, written, toWrap;

        if (buffer.throttle.line == null) 
            return 0;

        if ((i = buffer.throttle.available()) < 1) 
            return 0;

        // Return -1 immediately if we are eof and have no bytes to return.
        if ((buffer.bytesBuffered < 1) && eof) 
            return -1;

        if (buffer.paused) 
        {
            readStartPending = 1;
            return 0;
        }

        // Units here are 16-bit samples as stored by writeShort, so the counts stay in samples and
        // the byte offsets below are doubled.
        read = ((buffer.bytesBuffered < i) ? buffer.bytesBuffered : i);

        if (read == 0) 
            return 1;

        written = 0;
        remaining = read;

        while (remaining > 0) 
        {
            toWrap = buffer.bufferSize - buffer.readIndex;
            i = (remaining < toWrap) ? remaining : toWrap;
            // Sample index to byte offset: readIndex 10 with 5 samples writes bytes 20 to 29 of
            // the array.
            buffer.throttle.write(buffer.buffer, (buffer.readIndex * 2), (i * 2));
            remaining -= i;
            written += i;
            buffer.readIndex += i;
            buffer.readIndex %= buffer.bufferSize;
        }
        if (readStartPending == 1) 
        {
            firstReadCount = readCount;
            firstReadTime = System.currentTimeMillis();
        }
        readStartPending = 0;
        buffer.bytesBuffered -= read;
        readCount += read;
        return read;
    }

    /**
     * Stores one 16-bit sample as two bytes at byte offset writeIndex * 2 but counts it as one
     * unit. It waits in one-second steps for room, with no check for a dead reader and no exit on
     * eof.
     */
    public synchronized void writeShort(short s) throws IOException 
    {
        while (buffer.bytesBuffered >= buffer.bufferSize) 
        {
            notifyAll();
            try 
            {
                wait(1000);
            }
            catch (java.lang.InterruptedException e) 
            {
                throw new java.io.InterruptedIOException();
            }
        }
        // Little-endian order: s = 0x1234 stores 0x34 then 0x12.
        buffer.buffer[buffer.writeIndex * 2] = (byte) (s & 0xff);
        buffer.buffer[(buffer.writeIndex * 2) + 1] = (byte) ((s >> 8) & 0xff);
        buffer.bytesBuffered++;
        buffer.writeIndex++;
        buffer.writeIndex %= buffer.bufferSize;
    }

    /**
     * Assembles four stream bytes low byte first, shifting byte i left by i * 8 bits.
     */
    private int readIntLE(InputStream is) throws IOException 
    {
        int i, l, len;

        l = 0;
        for (i = 0, len = 4; i < len; i++) 
        {
            l |= (is.read() << (i << 3));
        }
        return l;
    }

    /**
     * Assembles two stream bytes low byte first; when signed, bit 15 is extended, so 0xFFFE
     * becomes -2.
     */
    private int readShortLE(InputStream is, boolean unsigned) throws IOException 
    {
        int i, s, len;

        s = 0;
        for (i = 0, len = 2; i < len; i++) 
        {
            s |= (is.read() << (i << 3));
        }
        if (!unsigned) 
        {
            if ((s & 0x08000) == 0x08000) 
            {
                s |= 0xffff0000;
            }
        }
        return s;
    }

    /**
     * Masks each byte after shifting so sign bits do not leak: bytes 0x01 and 0x80 give 0x0180,
     * which is 384.
     */
    public int readBigEndianShort(byte[] b, int offset) 
    {
        return ((((int) b[offset]) << 8) & 0xff00) | ((((int) b[offset + 1])) & 0xff);
    }

    /**
     * Four bytes, most significant first, each masked to its own 8 bits.
     */
    public int readBigEndianInt(byte[] b, int offset) 
    {
        return ((((int) b[offset]) << 24) & 0xff000000)
                | ((((int) b[offset + 1]) << 16) & 0xff0000)
                | ((((int) b[offset + 2]) << 8) & 0xff00)
                | ((((int) b[offset + 3])) & 0xff);
    }

    /**
     * Two bytes, least significant first: 0x80, 0x01 gives 0x0180.
     */
    public int readLittleEndianShort(byte[] b, int offset) 
    {
        return ((((int) b[offset + 1]) << 8) & 0xff00) | ((((int) b[offset])) & 0xff);
    }

    /**
     * Four bytes, least significant first, each masked to its own 8 bits.
     */
    public int readLittleEndianInt(byte[] b, int offset) 
    {
        return ((((int) b[offset + 3]) << 24) & 0xff000000)
                | ((((int) b[offset + 2]) << 16) & 0xff0000)
                | ((((int) b[offset + 1]) << 8) & 0xff00)
                | ((((int) b[offset + 0])) & 0xff);
    }

    /**
     * Copies exactly 26 bytes and sets primed, so readHeader takes the header from here instead of
     * the stream, and initBlocks skips reading the block table.
     */
    public void setHeader(byte[] header) throws IOException 
    {
        System.arraycopy(header, 0, this.header, 0, 26);
        primed = true;
    }

    /**
     * Returns a new array so the caller cannot change the stored header.
     */
    public byte[] getHeader() throws IOException 
    {
        byte header2[];

        header2 = new byte[header.length];
        System.arraycopy(header, 0, header2, 0, 26);
        return header2;
    }

    /**
     * Reads 24 header bytes unless primed, and returns false for an unknown signature or an
     * unsupported version. Fixed offsets give blockSize at 4-5, channels at 6, sampleCount at 7-8,
     * sampleRate at 9-10, ratio at 11 and checksum at 12-15; the frame header then starts at
     * offset 16.
     */
    public boolean readHeader() throws IOException 
    {
        int i;
        int mixed;
        int crcword;
        if (!primed) 
            in.readNBytes(header, 0, 24);

        // Four fixed signature bytes select the plain 24-byte header; three other fixed bytes
        // select the extended header, whose fourth byte holds the version.
        if ((header[0] == 0x44) && (header[1] == 0x4e) 
                && (header[2] == 0x59) && (header[3] == 0x32)) 
        {
            extendedHeader = false;
        }
        else  
            if ((header[0] == 0x56) && (header[1] == 0x43) && (header[2] == 0x53)) 
            {
                // The fourth byte is an ASCII digit: 0x33 gives version 3. Anything outside 1 to 4
                // is rejected.
                version = header[3] - 0x30;
                if ((version < 1) || (version > 4)) 
                    return false;

                if (version < 2) 
                    hasCrc = false;
                else 
                    hasCrc = true;

                extendedHeader = true;
            }
            else
                return false;

        if (!primed) 
        {
            // Extended headers are two bytes longer, for 26 in all.
            if (extendedHeader) 
                in.readNBytes(header, 24, 2);
        }

        blockSize = readBigEndianShort(header, 4);
        channels = header[6] & 0xff;
        sampleCount = readBigEndianShort(header, 7);
        sampleRate = readBigEndianShort(header, 9);
        // Byte 11 is hundredths: 150 gives a ratio of 1.5.
        ratio = (header[11] & 0xff) * 0.01;
        checksum = readBigEndianInt(header, 12);
        headerOffset = 16;

        // version 4 needs a key matching the checksum, other versions must have none
        i = (buffer.verdictFlags[0] == 0) && (buffer.verdictFlags[1] == 0)
                && (buffer.verdictFlags[2] == 0) && (buffer.verdictFlags[3] == 0) ? 0 : 1;
        // i is 0 only when all four key words are zero. Version 4 needs a nonzero key whose words,
        // XORed together and folded to 16 bits, equal the stored checksum; for example, mixed
        // 0x00010002 folds to 0x0003. Every other version must have an all-zero key.
        if (version == 4) 
        {
            mixed = buffer.verdictFlags[0] ^ buffer.verdictFlags[1] ^ buffer.verdictFlags[2] ^ buffer.verdictFlags[3];
            crcword = (mixed ^ (mixed >> 16)) & 0xffff;
            if ((crcword != checksum) || (i == 0)) 
            {
                Logger.log(unscramble("\015P\004RK Y\010F\030n]MT\012\042U\011\002\000+E"));
                return false;
            }
        }
        else 
        {
            if (i != 0) 
            {
                Logger.log(unscramble("\005Y\024\002\014'J\010LK(S\037\002\012n_\001K\033nH\005C\037nH\014I\016=\034\003M\005+"));
                return false;
            }
        }

        // Buffers are sized from the header's block size before initBlocks reads the first frame.
        decoder = new Decoder(blockSize, channels, sampleCount, ratio, sampleRate);
        byteBuffer = new byte[blockSize * 2];
        pcmBuffer = new short[blockSize];

        return initBlocks();
    }

    /**
     * Parses the frame header from the stored header bytes, reads the block table from the stream,
     * sizes the slot ring and loads the first frame.
     */
    public boolean initBlocks() throws IOException 
    {
        // Read frame header
        if (extendedHeader) 
        {
            // Extended layout: sequence at 16-19, frameRate at 20-21, totalSamples at 22-25,
            // filling all 26 bytes. Plain layout: sequence at 16-17, frameRate at 18-19,
            // totalSamples at 20-23, filling 24.
            sequence = readLittleEndianInt(header, headerOffset);
            headerOffset += 2;
        }
        else 
            sequence = readBigEndianShort(header, headerOffset);

        headerOffset += 2;
        frameRate = readLittleEndianShort(header, headerOffset);
        headerOffset += 2;
        totalSamples = readLittleEndianInt(header, headerOffset);
        headerOffset += 4;

        // The table is two unsigned little-endian shorts followed by blockCount 32-bit entries;
        // the top bit of an entry marks the block done and the low 31 bits are its size, so
        // 0x80000100 is done with size 256.
        if ((!primed) && (version >= 3)) 
        {
            // block count and block size
            buffer.blockCount = readShortLE(in, true);
            buffer.blockSize = readShortLE(in, true);
            headerOffset += 4;
            buffer.blockSizes = new int[buffer.blockCount];
            buffer.blockDone = new boolean[buffer.blockCount];
            for (int b = 0; b < buffer.blockCount; b++) 
            {
                buffer.blockSizes[b] = readIntLE(in);
                if ((buffer.blockSizes[b] & 0x80000000) != 0) 
                    buffer.blockDone[b] = true;
                else 
                    buffer.blockDone[b] = false;
                buffer.blockSizes[b] = buffer.blockSizes[b] & 0x7fffffff;
                headerOffset += 4;
            }
        }

        // Choose how many slots to give the frame buffer
        if (frameRate > 0) 
            slotCount = (((buffer.bufferSize / buffer.bytesPerSec) * 1000) / frameRate) 
                    + (buffer.prefetchDelay / frameRate) + 1;

        // Also covers frameRate of zero or less, where slotCount is not computed and stays 0.
        if (slotCount < 3) 
            slotCount = 3;

        slots = new Slot[slotCount];
        for (int s = 0; s < slotCount; s++) 
        {
            slots[s] = new Slot();
        }

        // Read in the first frame
        int tempSlot = writeSlot;
        readFrame();
        slots[tempSlot].position = 0;
        ready = true;
        return true;
    }

    /**
     * Returns pos + length, plus one in certain cases. The counter runs 1, 2, 3 and then resets to
     * 0, so with length 0x29 on the first call the result is pos + 0x2a, while on the third call
     * it is pos + 0x29.
     */
    private int adjustedLength(int pos, int length) 
    {
        int newpos = pos + length;
        // on every third call some lengths gain one, on the other calls other lengths do
        sequenceCheck++;
        if (sequenceCheck == 3) 
        {
            sequenceCheck = 0;
            if ((length == 0x21) || (length == 0x53) || (length == 0x14d)) 
                newpos++;
        }
        else 
            if ((length == 0x29) || (length == 0x42) || (length == 0xa6)) 
                newpos++;

        return newpos;
    }

    /**
     * Reads a frame's length and flags, waits for a free slot, reads the payload into it,
     * descrambles for version 4 and then publishes the slot. It returns false only for a negative
     * length.
     */
    public boolean readFrame() throws IOException 
    {
        int fread_len, fread_ret;
        int framelen, frameflags;
        int read;

        // Length of data
        if (extendedHeader) 
        {
            // Extended streams use a 4-byte length; lengths over 65536 print a diagnostic but are
            // still used.
            framelen = readIntLE(in);
            if(framelen > 65536)
            	System.out.println(unscramble("\010N\014O\016nP\010L\014:TM")
                        +framelen+unscramble("n]\031\002")+headerOffset);
            headerOffset += 2;
        }
        else
            framelen = readShortLE(in, true);

        // Only the 4-byte form can yield a negative value, meaning the high bit is set.
        if (framelen < 0) 
            return false;

        frameflags = readShortLE(in, true);
        headerOffset += 4;

        // if there isn't an empty slot wait for the reader thread to catch up
        stallCount = 0;
        // Polls every 50 ms with no time limit until the slot is free; interruption becomes
        // InterruptedIOException.
        while (slots[writeSlot].status == 1) 
        {
            try 
            {
                Thread.sleep(50);
                stallCount++;
            }
            catch (InterruptedException e) 
            {
                throw new InterruptedIOException();
            }
        }

        fread_len = framelen;
        if (fread_len < 0) 
            return false;

        slots[writeSlot].allocate(fread_len);
        slots[writeSlot].flags = frameflags;

        // Flags 0x4005 give 5 blocks; the top two bits are tested further down.
        remainingFrames = (short) (frameflags & 0x3fff);

        position = adjustedLength(position, frameRate);

        // Example: frameCount 10 and blockSize 160 give position 200.
        slots[writeSlot].position = frameCount * blockSize / 8;
        // An empty frame returns without marking the slot full or advancing writeSlot.
        if (fread_len == 0) 
            return true;

        byte[] tmpbuf = slots[writeSlot].data;
        fread_ret = 0;
        // Loops until the whole payload is in the slot; an early end of stream prints a diagnostic
        // and throws.
        while (fread_len > 0) 
        {
            if ((read = in.read(tmpbuf, fread_ret, fread_len)) == -1) 
            {
                System.out.println(unscramble("\010N\014O\016n")
                        +framesDecoded+unscramble("t\034\037G\012*\034")
                        +fread_ret+unscramble("b\034\001G\015:\034")
                        +fread_len+unscramble("n]\031\002")+headerOffset);
                throw new IOException(unscramble("\015P\004RK:N\030L\010/H\010F"));
            }
            headerOffset += read;
            fread_len -= read;
            fread_ret += read;
        }

        // Works in 32-byte strides, each processed at offset + 4 and then at the offset itself,
        // stopping 16 bytes before the end: 100 bytes give strides at 0, 32 and 64.
        if (version == 4) 
        {
            int startbyte, endbyte;
            endbyte = fread_ret - 16;
            for (startbyte = 0; startbyte < endbyte; startbyte += 32) 
            {
                Descrambler.descramble(tmpbuf, buffer.verdictFlags, startbyte + 4, 0, 0x11);
                Descrambler.descramble(tmpbuf, buffer.verdictFlags, startbyte, 0, 0x11);
            }
        }
        // With snapToBlock set, a frame with either top flag bit is left unpublished and its slot
        // is reused. Because headerOnly becomes true after any published frame, this skip applies
        // only before the first one.
        if ((buffer.snapToBlock) && ((frameflags & 0xc000) != 0) && (!headerOnly)) 
            return true;

        headerOnly = true;
        slots[writeSlot].status = 1;

        framesDecoded++;
        writeSlot++;
        writeSlot %= slotCount;
        // end slot writing
        return true;
    }

    /**
     * Reads straight from the wrapped stream, bypassing all offset and frame bookkeeping.
     */
    public int readRaw(byte[] buffer) throws IOException 
    {
        return in.read(buffer);
    }

    /**
     * Decodes one block of the current frame, writes it to the ring and counts it. When the
     * frame's block count runs out, or was already zero, it reads the next frame and returns that
     * result.
     */
    public boolean readNextBlock() throws IOException 
    {
        int bytesRead, i, fpos, blocklen, chunk;

        if (remainingFrames > 0) // i.e. we are currently in a frame
        {
            bytesRead = 0;
            // The length byte counts itself: 33 means 32 payload bytes follow.
            blocklen = in.read();
            blocksRead++;
            headerOffset += 1;
            bytesConsumed += blocklen;

            // blocks of length 0 or 1 carry no data and decode to silence
            if (blocklen > 1) 
            {
                fpos = 0;
                bytesRead = blocklen - 1;
                while (bytesRead > 0) 
                {
                    if ((chunk = in.read(byteBuffer, fpos, bytesRead)) == -1) 
                    {
                        System.out.println(unscramble("\014P\002A\000n")
                                +blocksRead+unscramble("n]\031\002")
                                +headerOffset+unscramble("t\034\001G\005)H\005\002")
                                +blocklen+unscramble("b\034\037G\012*\034")
                                +fpos+unscramble("b\034\001G\015:\034")+bytesRead);
                        throw new IOException(unscramble("\015P\004RK:N\030L\010/H\010F"));
                    }
                    headerOffset += chunk;
                    bytesRead -= chunk;
                    fpos += chunk;
                }

                if (version == 4) 
                {
                    // Same stride pattern as readFrame, covering the payload minus its last 16
                    // bytes.
                    fpos -= 16;
                    for (i = 0; i < fpos; i += 32) 
                    {
                        Descrambler.descramble(byteBuffer, buffer.verdictFlags, i + 4, 0, 0x11);
                        Descrambler.descramble(byteBuffer, buffer.verdictFlags, i, 0, 0x11);
                    }
                }
                decoder.decode(decoder.frameSamples, byteBuffer, pcmBuffer);
            }
            else 
                for (int j = 0; j < decoder.frameSamples; j++) 
                    pcmBuffer[j] = 0;

            // Stream the block to the buffer
            if (buffer.throttle.line != null) 
            {
                // With an audio line, waits until there is room for blockSize samples, draining to
                // the line every 200 ms; a pause ends the wait.
                while ((buffer.bytesBuffered + blockSize > buffer.bufferSize) && (!buffer.paused)) 
                {
                    try 
                    {
                        drainSource();
                        Thread.sleep(200);
                    }
                    catch (java.lang.InterruptedException e) 
                    {
                        throw new java.io.InterruptedIOException();
                    }
                }

                // Writes all blockSize samples, each of which may block in writeShort if the ring
                // fills.
                for (int j = 0; j < blockSize; j++) 
                {
                    writeShort(pcmBuffer[j]);
                }
                // Counts decoder.frameSamples, which may differ from the blockSize samples
                // actually written.
                samplesWritten += decoder.frameSamples;
            }
            else 
                samplesWritten += writeMuLaw(pcmBuffer);

            // Feeds the slot position that readFrame computes for the next frame.
            frameCount++;
        }
        // Example: remainingFrames 1 decodes a block, drops to 0, and the next frame is read at
        // once.
        if (--remainingFrames <= 0) 
            return readFrame();
        else 
            return true;
    }

    /**
     * Resamples by picking the nearest earlier PCM sample for each output byte. Example: 160
     * samples at 16000 Hz with bytesPerSec 8000 give time 0.01 s and length 80, and output i takes
     * sample (i / 8000) / (1 / 16000) = 2i.
     */
    public int writeMuLaw(short[] buffer) 
    {
        double time = (double) buffer.length / (double) sampleRate;
        double pcmSampleDur = 1 / (double) sampleRate;
        double mulawSampleDur = 1.0 / this.buffer.bytesPerSec;
        int length = (int) (time * this.buffer.bytesPerSec);

        // In fallback mode nothing is written, but the computed length is still returned.
        if (!this.buffer.fallbackMode) 
        {
            try 
            {
                // Sleeps in 200 ms steps while the ring lacks room for blockSize more bytes,
                // unless paused.
                while (((this.buffer.bytesBuffered + blockSize) > this.buffer.bufferSize) && (!this.buffer.paused)) 
                {
                    try 
                    {
                        Thread.sleep(200);
                    }
                    catch (java.lang.InterruptedException e) 
                    {
                        throw new java.io.InterruptedIOException();
                    }
                }

                for (int i = 0; i < length; i++) 
                {
                    double offset = mulawSampleDur * i;
                    this.writeByte(toMuLaw(buffer[(int) (offset / pcmSampleDur)]));
                }
            }
            catch (IOException e) 
            {
                // A failure in writeByte, such as a dead reader, prints a message and reports 0
                // samples written.
                System.out.println(unscramble("\017I\011K\004nK\037K\037+\034\013C\002\042Y\011"));
                return 0;
            }
        }
        return length;
    }

    // Implements the ITU-T G.711 standard for converting 16-bit PCM values to 8-bit,
    // mu companding in the USA, A companding in Europe. The MSB is sign, then 3 bits
    // of segment index, then four bits of step index.
    private byte toMuLaw(int pcm16) 
    {
        boolean sign = false;
        if (pcm16 < 0) 
        {
            pcm16 = -pcm16;
            sign = true;
        }

        // clip value if overflow
        if (pcm16 > MULAW_CLIP) 
            pcm16 = MULAW_CLIP;

        pcm16 += MULAW_BIAS;
        int exponent = buffer.logTable[(pcm16 >> 7) & 0xff];
        int mantissa = (pcm16 >> (exponent + 3)) & 0x0f;

        int mulaw = (sign ? 0x80 : 0) | (exponent << 4) | mantissa;

        // get one's complement
        mulaw = ((~mulaw) & 255);
        // a zero code is replaced by 0x2
        if (mulaw == 0) 
            mulaw = 0x2;

        return (byte) mulaw;
    }

    /**
     * XORs each character with one of five keys chosen by its position modulo 5; applying it twice
     * gives back the input.
     */
    private static String unscramble(String scrambled) 
    {
        char[] c = scrambled.toCharArray();
        for (int x = 0, n = c.length; x < n; x++) 
        {
            int key;
            switch (x % 5) 
            {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 107;
                    break;
            }
            c[x] ^= key;
        }

        return new String(c);
    }
}
