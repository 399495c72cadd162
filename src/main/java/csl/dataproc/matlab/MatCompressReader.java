/*
 * Inflates the payload of a compressed MAT data element and passes each decompressed sub-element,
 * in order, to a processor the caller supplies. uncompress drives a loop: read tops up one shared
 * byte array from the inflater, next parses a tag or widens the current element's view, and one of
 * three rest methods either hands over a complete element or waits for more bytes. The elements
 * handed over are views into the shared array, so their bytes may be overwritten after the
 * processor returns. A false result from the processor stops decompression early.
 */
package csl.dataproc.matlab;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.function.Function;
import java.util.zip.InflaterInputStream;

public class MatCompressReader {
    protected MatFileReader.DataElement source;
    protected Function<MatFileReader.DataElement, Boolean> processor;
    /**
     * Shared array for inflated bytes; bufferWrapper's limit marks how far it is filled.
     */
    protected byte[] buffer;
    protected ByteBuffer bufferWrapper;
    protected MatFileReader.DataElement element;
    /**
     * Array index where the current element's payload starts; used to rebuild its view after the
     * array grows.
     */
    protected int nextElementBufferPosition;
    /**
     * Running count of inflated bytes accounted for, copied into each new element's offset.
     */
    protected long offset;

    public MatCompressReader(MatFileReader.DataElement source, Function<MatFileReader.DataElement, Boolean> processor) {
        this.source = source;
        this.processor = processor;
    }

    /**
     * The inflater reads straight from the source element's backing array from its position, so
     * source.data must be array-backed. req compares the bytes needed (payload plus padding) with
     * the bytes in view: zero means the element is exactly complete, negative means the next
     * element's bytes follow, and positive means more input is needed. Any exception is rethrown
     * wrapped in a RuntimeException.
     */
    public void uncompress() {
        ByteBuffer data = source.data;
        try (InflaterInputStream inflater = new InflaterInputStream(
                new ByteArrayInputStream(data.array(), data.position(), data.remaining()))
        ) {
            buffer = new byte[16383];
            bufferWrapper = ByteBuffer.wrap(buffer).order(source.littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            // A limit of 0 marks the array empty, so the first read fills from index 0.
            bufferWrapper.limit(0);
            element = null;
            offset = 0;
            // Stops when the inflater is exhausted; a partial element left at that point is not
            // passed to the processor.
            while (read(inflater)) {
                next();

                if (element == null) {
                    continue;
                }
                int mem = element.data.remaining();
                int req = element.dataLimit() - mem;
                if (req == 0) {
                    if (!restNoRequired()) {
                        break;
                    }
                } else if (req < 0) {
                    if (!restWithNextPart(-req)) {
                        break;
                    }
                } else {
                    restWithRequired(req);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads only when the view is used up or no element is pending and fewer than 8 bytes are left
     * for a tag. New bytes are appended after the current limit, not at the position. Returns
     * false only at the end of the inflated stream.
     */
    private boolean read(InflaterInputStream inflater) throws IOException {
        if (!bufferWrapper.hasRemaining() || (element == null && bufferWrapper.remaining() < 8)) {
            int len = inflater.read(buffer, bufferWrapper.limit(), buffer.length - bufferWrapper.limit());
            if (len < 0) {
                return false;
            }
            bufferWrapper.limit(bufferWrapper.limit() + len);
        }
        return true;
    }

    /**
     * With no element pending and at least 8 bytes, parses a tag. If either 16-bit half is zero,
     * it is a full tag with a 32-bit type and size, aligned to 8. Otherwise it is a small tag that
     * packs a 16-bit size and type, aligned to 4, and byte order decides which half holds which.
     * The element's data then views the array from just after the tag to the current limit. With
     * an element pending, its view is widened by the bytes just read.
     */
    protected void next() {
        if (element == null && bufferWrapper.remaining() >= 8) {
            element = new MatFileReader.DataElement();
            element.littleEndian = source.littleEndian;
            element.offset = offset;

            short f = bufferWrapper.getShort();
            short s = bufferWrapper.getShort();
            if (f == 0 || s == 0) {
                // Steps back 4 bytes so that type and size are reread as two 32-bit ints.
                bufferWrapper.position(bufferWrapper.position() - 4);
                element.small = false;
                element.type = MatFileReader.getDataType(bufferWrapper.getInt());
                element.size = bufferWrapper.getInt();
                if (element.size < 0) {
                    throw new IllegalStateException("invalid element size: " + element.size);
                }
                element.setPaddingWithAlignment(8);
            } else {
                element.small = true;
                element.size = source.littleEndian ? s : f;
                element.type = MatFileReader.getDataType(source.littleEndian ? f : s);
                element.setPaddingWithAlignment(4);
            }
            nextElementBufferPosition = bufferWrapper.position();
            element.setData(wrap(buffer, bufferWrapper.position(), buffer.length - bufferWrapper.position()), bufferWrapper.limit());
        } else if (element != null) {
            element.data.limit(element.data.limit() + bufferWrapper.remaining());
        }
    }

    /**
     * The view holds exactly the element, so after a successful hand-off the whole array is reset
     * to empty and the next tag is read from index 0.
     */
    protected boolean restNoRequired() {
        if (!processor.apply(element)) {
            return false;
        } else {
            offset += bufferWrapper.remaining();
            bufferWrapper.position(0);
            bufferWrapper.limit(0);
            element = null;
            return true;
        }
    }

    /**
     * nextPart bytes past the element's padded end belong to the following element. The element's
     * view is cut at that end before the processor sees it, and afterwards the leftover bytes
     * become the new view. Example: limit 100 and nextPart 20 give prePos 80; since 20 < 80, bytes
     * 80..99 are copied to 0..19 and the view becomes 0..20.
     */
    protected boolean restWithNextPart(int nextPart) {
        int dataRem = element.dataLimit();
        element.data.limit(element.data.position() + dataRem);
        if (!processor.apply(element)) {
            return false;
        } else {
            offset += (bufferWrapper.remaining() - nextPart);
            int prePos = bufferWrapper.limit() - nextPart;
            bufferWrapper.position(prePos);
            element = null;

            if (nextPart < prePos) {
                System.arraycopy(buffer, prePos, buffer, 0, nextPart);
                bufferWrapper.position(0);
                bufferWrapper.limit(nextPart);
            }
            return true;
        }
    }

    /**
     * The element still needs req bytes. When position plus req would reach the array end, the
     * array doubles, capped just under Integer.MAX_VALUE (16383 becomes 32766). Both wrappers are
     * then rebuilt over the new array, keeping their positions and limits. An array that cannot
     * grow raises an exception. Last, the position jumps to the limit, so the next read appends
     * and next widens the element only by the fresh bytes.
     */
    protected void restWithRequired(int req) {
        offset += bufferWrapper.remaining();

        int nextEnd = bufferWrapper.position() + req;
        if (nextEnd < 0 || nextEnd >= buffer.length) {
            long grown = Math.min((long) buffer.length * 2, Integer.MAX_VALUE - 8);
            if (grown <= buffer.length) {
                throw new IllegalStateException("element too large: " + element.size);
            }
            buffer = Arrays.copyOf(buffer, (int) grown);
            int prePos = bufferWrapper.position();
            int preLim = bufferWrapper.limit();
            int preDataLim = element.data.limit();
            bufferWrapper = ByteBuffer.wrap(buffer, 0, buffer.length).order(source.littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            bufferWrapper.position(prePos);
            bufferWrapper.limit(preLim);
            element.setData(wrap(buffer, nextElementBufferPosition, buffer.length - nextElementBufferPosition), preDataLim);
        }
        bufferWrapper.position(bufferWrapper.limit());
    }

    /**
     * Views a region of the shared array in the source's byte order, with position off and
     * capacity equal to the whole array.
     */
    protected ByteBuffer wrap(byte[] buffer, int off, int len) {
        return ByteBuffer.wrap(buffer, off, len).order(source.littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    }
}
