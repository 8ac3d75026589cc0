package com.tutk.libmediaconvert;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Stand-in for TUTK libmediaconvert's VideoDecoder (native, not served). Decodes one raw H.264
 * frame (Annex B bytes) with the host's `ffmpeg` (Debian package ffmpeg) into RGB565 pixels, the
 * format the app asks for (colorFormat 1), and reports the frame's width and height.
 */
public class VideoDecoder {
    public static final int COLOR_FORMAT_RGB565 = 1;

    public enum VideoCodec {
        VIDEO_CODEC_H264(78);

        private final int value;

        VideoCodec(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static VideoCodec getVideoCodec(int value) {
            for (VideoCodec codec : values()) {
                if (codec.value == value) {
                    return codec;
                }
            }
            return null;
        }
    }

    private VideoCodec codec;

    public boolean create(VideoCodec codec) {
        this.codec = codec;
        return codec != null;
    }

    /**
     * Decodes size bytes of in into out; outInfo receives {width, height}. Returns false when the
     * frame can't be decoded or the pixels don't fit in out.
     */
    public boolean decode(byte[] in, int size, byte[] out, int[] outInfo, int colorFormat) {
        if (codec == null || colorFormat != COLOR_FORMAT_RGB565) {
            return false;
        }
        File input = null;
        try {
            input = File.createTempFile("frame", ".h264");
            FileOutputStream stream = new FileOutputStream(input);
            try {
                stream.write(in, 0, size);
            } finally {
                stream.close();
            }
            byte[] ppm = runFfmpeg("-v", "error", "-f", "h264", "-i", input.getAbsolutePath(),
                    "-frames:v", "1", "-f", "image2pipe", "-vcodec", "ppm", "-pix_fmt", "rgb24", "-");
            return ppm != null && ppmToRgb565(ppm, out, outInfo);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (input != null) {
                input.delete();
            }
        }
    }

    public void release() {
        codec = null;
    }

    /** Reads a binary PPM ("P6 width height 255" then RGB triples) into little-endian RGB565. */
    private static boolean ppmToRgb565(byte[] ppm, byte[] out, int[] outInfo) {
        int[] header = new int[3];
        int pos = 2;
        for (int field = 0; field < 3; field++) {
            while (pos < ppm.length && Character.isWhitespace(ppm[pos])) {
                pos++;
            }
            int number = 0;
            while (pos < ppm.length && Character.isDigit(ppm[pos])) {
                number = number * 10 + (ppm[pos++] - '0');
            }
            header[field] = number;
        }
        pos++;
        int width = header[0], height = header[1];
        if (ppm[0] != 'P' || ppm[1] != '6' || header[2] != 255 || width <= 0 || height <= 0
                || ppm.length - pos < width * height * 3 || out.length < width * height * 2) {
            return false;
        }
        for (int i = 0; i < width * height; i++) {
            int r = ppm[pos++] & 0xff, g = ppm[pos++] & 0xff, b = ppm[pos++] & 0xff;
            int pixel = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
            out[2 * i] = (byte) pixel;
            out[2 * i + 1] = (byte) (pixel >> 8);
        }
        outInfo[0] = width;
        outInfo[1] = height;
        return true;
    }

    private static byte[] runFfmpeg(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "ffmpeg";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        process.getOutputStream().close();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        InputStream stream = process.getInputStream();
        byte[] buffer = new byte[65536];
        int n;
        while ((n = stream.read(buffer)) != -1) {
            result.write(buffer, 0, n);
        }
        return process.waitFor() == 0 ? result.toByteArray() : null;
    }
}
