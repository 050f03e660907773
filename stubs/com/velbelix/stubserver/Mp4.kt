// Stand-in servers: a tiny fragmented MP4 writer (H.264 baseline, I_PCM macroblocks) for the DASH segments.
package com.velbelix.stubserver

import java.io.ByteArrayOutputStream

internal object Mp4 {
    private const val TIMESCALE = 90_000

    fun int32(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
    private fun int16(v: Int) = byteArrayOf((v shr 8).toByte(), v.toByte())
    private fun int64(v: Long) = int32((v shr 32).toInt()) + int32(v.toInt())

    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { a, b -> a + b }
        return int32(8 + body.size) + type.toByteArray() + body
    }

    private fun fullBox(type: String, version: Int, flags: Int, vararg parts: ByteArray) =
        box(type, int32((version shl 24) or flags), *parts)

    private val matrix = int32(0x10000) + int32(0) + int32(0) + int32(0) + int32(0x10000) + int32(0) + int32(0) + int32(0) + int32(0x40000000)

    /** The initialization segment: ftyp and moov with one avc1 track. */
    fun init(width: Int, height: Int): ByteArray {
        val (sps, pps) = H264.sps(width, height) to H264.pps()
        val avcC = box("avcC", byteArrayOf(1, 66, 0xc0.toByte(), 10, 0xff.toByte(), 0xe1.toByte()), int16(sps.size), sps,
            byteArrayOf(1), int16(pps.size), pps)
        val avc1 = box("avc1", ByteArray(6), int16(1), ByteArray(16), int16(width), int16(height),
            int32(0x480000), int32(0x480000), int32(0), int16(1), ByteArray(32), int16(0x18), int16(0xffff), avcC)
        val stbl = box("stbl", fullBox("stsd", 0, 0, int32(1), avc1), fullBox("stts", 0, 0, int32(0)),
            fullBox("stsc", 0, 0, int32(0)), fullBox("stsz", 0, 0, int32(0), int32(0)), fullBox("stco", 0, 0, int32(0)))
        val minf = box("minf", fullBox("vmhd", 0, 1, ByteArray(8)),
            box("dinf", fullBox("dref", 0, 0, int32(1), fullBox("url ", 0, 1))), stbl)
        val mdia = box("mdia", fullBox("mdhd", 0, 0, int32(0), int32(0), int32(TIMESCALE), int32(0), int16(0x55c4), int16(0)),
            fullBox("hdlr", 0, 0, int32(0), "vide".toByteArray(), ByteArray(12), "Video\u0000".toByteArray()), minf)
        val trak = box("trak", fullBox("tkhd", 0, 3, int32(0), int32(0), int32(1), int32(0), int32(0), ByteArray(8),
            int16(0), int16(0), int16(0), int16(0), matrix, int32(width shl 16), int32(height shl 16)), mdia)
        val moov = box("moov", fullBox("mvhd", 0, 0, int32(0), int32(0), int32(1000), int32(0), int32(0x10000), int16(0x100),
            ByteArray(10), matrix, ByteArray(24), int32(2)), trak,
            box("mvex", fullBox("trex", 0, 0, int32(1), int32(1), int32(0), int32(0), int32(0))))
        return box("ftyp", "iso6".toByteArray(), int32(0), "iso6".toByteArray(), "dash".toByteArray(), "avc1".toByteArray()) + moov
    }

    /** Media segment [number]: [seconds] of IDR frames whose grey level follows the segment number. */
    fun segment(width: Int, height: Int, number: Long, seconds: Long, fps: Int): ByteArray {
        val count = (seconds * fps).toInt()
        val frameDuration = TIMESCALE / fps
        val frame = H264.idrFrame(width, height, (16 + (number * 37) % 220).toInt())
        val sample = int32(frame.size) + frame
        fun moof(dataOffset: Int): ByteArray {
            val entries = (0 until count).fold(ByteArray(0)) { a, _ -> a + int32(frameDuration) + int32(sample.size) + int32(0x02000000) }
            return box("moof", fullBox("mfhd", 0, 0, int32(number.toInt())),
                box("traf", fullBox("tfhd", 0, 0x020000, int32(1)),
                    fullBox("tfdt", 1, 0, int64(number * seconds * TIMESCALE)),
                    fullBox("trun", 0, 0x701, int32(count), int32(dataOffset), entries)))
        }
        val moof = moof(moof(0).size + 8)
        val samples = ByteArrayOutputStream().apply { repeat(count) { write(sample) } }.toByteArray()
        return moof + box("mdat", samples)
    }

    /** A Widevine pssh box whose data names the content id. */
    fun widevinePssh(contentId: String): ByteArray {
        val widevine = "edef8ba979d64acea3c827dcd51d21ed".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val id = contentId.toByteArray()
        val psshData = byteArrayOf(0x22, id.size.toByte()) + id
        return fullBox("pssh", 0, 0, widevine, int32(psshData.size), psshData)
    }
}

/** H.264 baseline: parameter sets and IDR pictures of I_PCM macroblocks (raw samples, no encoder needed). */
internal object H264 {
    private class Bits {
        private val out = ByteArrayOutputStream()
        private var current = 0
        private var count = 0
        fun u(bits: Int, value: Int) { for (i in bits - 1 downTo 0) bit((value shr i) and 1) }
        fun bit(b: Int) { current = (current shl 1) or b; if (++count == 8) { out.write(current); current = 0; count = 0 } }
        fun ue(value: Int) { val v = value + 1; val len = 32 - Integer.numberOfLeadingZeros(v); u(len - 1, 0); u(len, v) }
        fun se(value: Int) = ue(if (value > 0) 2 * value - 1 else -2 * value)
        fun align() { while (count != 0) bit(0) }
        fun bytes(b: ByteArray) { check(count == 0); out.write(b) }
        fun trailing(): ByteArray { bit(1); align(); return out.toByteArray() }
    }

    fun sps(width: Int, height: Int): ByteArray = nal(0x67, Bits().apply {
        u(8, 66); u(8, 0xc0); u(8, 10)   // profile baseline, constraints, level 1.0
        ue(0); ue(0); ue(2); ue(1); bit(0)   // sps id, log2_max_frame_num-4, poc type 2, 1 ref frame, no gaps
        ue(width / 16 - 1); ue(height / 16 - 1)
        bit(1); bit(1); bit(0); bit(0)       // frame_mbs_only, direct_8x8, no cropping, no vui
    }.trailing())

    fun pps(): ByteArray = nal(0x68, Bits().apply {
        ue(0); ue(0); bit(0); bit(0); ue(0); ue(0); ue(0); bit(0); u(2, 0); se(0); se(0); se(0); bit(0); bit(0); bit(0)
    }.trailing())

    /** One IDR slice covering the picture, every macroblock I_PCM with the given luma (chroma neutral). */
    fun idrFrame(width: Int, height: Int, luma: Int): ByteArray = nal(0x65, Bits().apply {
        ue(0); ue(7); ue(0); u(4, 0); ue(0)  // first mb, slice type I, pps id, frame_num, idr_pic_id
        bit(0); bit(0); se(0)                // no_output_of_prior_pics, long_term_reference, qp delta
        val pcm = ByteArray(256) { luma.toByte() } + ByteArray(128) { 128.toByte() }
        repeat((width / 16) * (height / 16)) { ue(25); align(); bytes(pcm) }
    }.trailing())

    /** A NAL unit with its header byte and emulation prevention. */
    private fun nal(header: Int, rbsp: ByteArray): ByteArray {
        val out = ByteArrayOutputStream().apply { write(header) }
        var zeros = 0
        for (b in rbsp) {
            if (zeros >= 2 && (b.toInt() and 0xff) <= 3) { out.write(3); zeros = 0 }
            out.write(b.toInt())
            zeros = if (b.toInt() == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }
}
