/*
 * Part of the camera stand-ins (see JsonCamera): reads a media file's own header for the media
 * info the camera reports: MP4/MOV frame size and duration (tkhd, mvhd boxes), JPEG frame size
 * (SOF marker) and AAC (ADTS) duration. Plain Java, no Android classes.
 */
package camerastub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class MediaProbe {
    private MediaProbe() {
    }

    /** {width, height, duration in ms} of the first video track; zeros where absent. */
    static long[] mp4(File file) throws IOException {
        byte[] d = Files.readAllBytes(file.toPath());
        long[] info = new long[3];
        walk(d, 0, d.length, info);
        return info;
    }

    private static void walk(byte[] d, int start, int end, long[] info) {
        int pos = start;
        while (pos + 8 <= end) {
            long size = u32(d, pos);
            String type = new String(d, pos + 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
            int header = 8;
            if (size == 1 && pos + 16 <= end) {
                size = (u32(d, pos + 8) << 32) | u32(d, pos + 12);
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header || pos + size > end) {
                return;
            }
            int boxEnd = (int) (pos + size);
            switch (type) {
                case "moov":
                case "trak":
                    walk(d, pos + header, boxEnd, info);
                    break;
                case "mvhd": {
                    int body = pos + header;
                    int version = d[body] & 0xFF;
                    long timescale = version == 1 ? u32(d, body + 20) : u32(d, body + 12);
                    long duration = version == 1 ? (u32(d, body + 24) << 32) | u32(d, body + 28)
                            : u32(d, body + 16);
                    if (timescale > 0) {
                        info[2] = duration * 1000 / timescale;
                    }
                    break;
                }
                case "tkhd": {
                    // The box ends with width and height as 16.16 fixed-point numbers.
                    long width = u32(d, boxEnd - 8) >> 16;
                    long height = u32(d, boxEnd - 4) >> 16;
                    if (width > 0 && height > 0 && info[0] == 0) {
                        info[0] = width;
                        info[1] = height;
                    }
                    break;
                }
                default:
                    break;
            }
            pos = boxEnd;
        }
    }

    /** {width, height} from the JPEG's start-of-frame marker. */
    static int[] jpeg(File file) throws IOException {
        byte[] d = Files.readAllBytes(file.toPath());
        int pos = 2;
        while (pos + 9 < d.length) {
            if ((d[pos] & 0xFF) != 0xFF) {
                pos++;
                continue;
            }
            int marker = d[pos + 1] & 0xFF;
            if (marker == 0xFF) {
                pos++;
                continue;
            }
            if (marker == 0xD8 || (marker >= 0xD0 && marker <= 0xD7) || marker == 0x01) {
                pos += 2;
                continue;
            }
            int length = ((d[pos + 2] & 0xFF) << 8) | (d[pos + 3] & 0xFF);
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                int height = ((d[pos + 5] & 0xFF) << 8) | (d[pos + 6] & 0xFF);
                int width = ((d[pos + 7] & 0xFF) << 8) | (d[pos + 8] & 0xFF);
                return new int[] {width, height};
            }
            pos += 2 + length;
        }
        throw new IOException("no frame header in " + file);
    }

    private static final int[] ADTS_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
        16000, 12000, 11025, 8000, 7350};

    /** Duration in ms of an AAC file in ADTS frames (1024 samples each). */
    static long adtsMillis(File file) throws IOException {
        byte[] d = Files.readAllBytes(file.toPath());
        int pos = 0;
        long frames = 0;
        int rate = 0;
        while (pos + 7 <= d.length && (d[pos] & 0xFF) == 0xFF && (d[pos + 1] & 0xF0) == 0xF0) {
            int index = (d[pos + 2] >> 2) & 0x0F;
            rate = index < ADTS_RATES.length ? ADTS_RATES[index] : 0;
            int length = ((d[pos + 3] & 0x03) << 11) | ((d[pos + 4] & 0xFF) << 3) | ((d[pos + 5] & 0xE0) >> 5);
            if (length < 7) {
                break;
            }
            frames++;
            pos += length;
        }
        return rate == 0 ? 0 : frames * 1024 * 1000 / rate;
    }

    private static long u32(byte[] d, int pos) {
        return ((long) (d[pos] & 0xFF) << 24) | ((d[pos + 1] & 0xFF) << 16) | ((d[pos + 2] & 0xFF) << 8)
                | (d[pos + 3] & 0xFF);
    }
}
