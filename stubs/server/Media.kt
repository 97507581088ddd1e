/*
 * Media side of the stand-in for the ValtaLin server used by tests and tries: the bytes it makes
 * itself (PNG pictures for avatars, posters and the payment QR code, the WAV "video" stream) and
 * the small HTML pages a person opens in a browser (/ativar, /pagar, /baixar). PNGs are encoded
 * by hand with java.util.zip so no AWT is needed.
 */
package stubs.server

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.sin

internal object Media {
    /** An 8-bit RGB PNG of [w]x[h] whose pixel colours (0xRRGGBB) come from [rgb]. */
    fun png(w: Int, h: Int, rgb: (x: Int, y: Int) -> Int): ByteArray {
        val raw = ByteArrayOutputStream()
        DeflaterOutputStream(raw).use { z ->
            val row = ByteArray(1 + w * 3)
            for (y in 0 until h) {
                for (x in 0 until w) {
                    val c = rgb(x, y)
                    row[1 + x * 3] = (c shr 16).toByte(); row[2 + x * 3] = (c shr 8).toByte(); row[3 + x * 3] = c.toByte()
                }
                z.write(row)
            }
        }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val t = type.toByteArray()
            val crc = CRC32().apply { update(t); update(data) }
            out.write(ByteBuffer.allocate(4).putInt(data.size).array()); out.write(t); out.write(data)
            out.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", raw.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    fun solid(w: Int, h: Int, color: Int) = png(w, h) { _, _ -> color }

    /** A stable, not too dark colour derived from [name] (poster pictures). */
    fun colorOf(name: String): Int {
        val hash = name.hashCode()
        return (0x40 + (hash and 0x7f) shl 16) or (0x40 + (hash shr 8 and 0x7f) shl 8) or (0x40 + (hash shr 16 and 0x7f))
    }

    /** A PNG of a real QR code of [text], 6 pixels per module, black on white. */
    fun qr(text: String): ByteArray {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 2))
        val s = 6
        return png(m.width * s, m.height * s) { x, y -> if (m.get(x / s, y / s)) 0 else 0xFFFFFF }
    }

    /** A WAV of [seconds] seconds: PCM 16-bit mono 8000 Hz, a quiet 440 Hz tone. */
    fun wav(seconds: Int): ByteArray {
        val n = 8000 * seconds
        val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(n * 2)
        for (i in 0 until n) b.putShort((sin(2 * PI * 440 * i / 8000) * 1000).toInt().toShort())
        return b.array()
    }
}

/** HTML pages; every text a person reads is in Brazilian Portuguese. */
internal object Pages {
    fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    fun page(title: String, body: String) = """<!DOCTYPE html>
<html lang="pt-BR"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<title>${esc(title)}</title><style>body{font-family:sans-serif;max-width:28em;margin:2em auto;padding:0 1em}
input{display:block;width:100%;margin:.3em 0 1em;padding:.5em;box-sizing:border-box}.erro{color:#b00020}</style></head>
<body><h1>${esc(title)}</h1>
$body
</body></html>
"""

    /** The device sign-in form, optionally with an [error] and the fields already typed. */
    fun activate(error: String? = null, code: String = "", user: String = "") = page("Ativar TV", """
${error?.let { "<p class=\"erro\">${esc(it)}</p>" } ?: "<p>Digite o código que aparece na TV e entre com sua conta.</p>"}
<form method="post" action="/ativar">
<label>Código da TV<input name="user_code" value="${esc(code)}" autocapitalize="characters" required></label>
<label>Usuário<input name="username" value="${esc(user)}" autocapitalize="none" required></label>
<label>Senha<input name="password" type="password" required></label>
<button type="submit">Ativar</button>
</form>""")

    fun activated(username: String) = page("Pronto! Volte para a TV.",
        "<p>A TV foi conectada à conta <b>${esc(username)}</b>. Ela entra sozinha em alguns segundos.</p>")

    fun payment(plan: String, price: String, username: String, expired: Boolean) = page("Renovar acesso", """
<p>Plano: <b>${esc(plan)}</b><br>Valor: <b>${esc(price)}</b><br>Conta: <b>${esc(username)}</b></p>
${if (expired) "<p class=\"erro\">Este link de pagamento expirou. Gere outro no app.</p>" else ""}
<p>Este é um servidor substituto: ele não recebe pagamentos e não renova nenhuma conta.</p>""")

    fun notFound(what: String) = page("Não encontrado", "<p>${esc(what)}</p>")

    fun download(versionName: String, notes: String?, size: Long) = page("ValtaLin $versionName", """
<p>Versão mais recente do app para Android: <b>${esc(versionName)}</b> (${"%.1f".format(size / 1048576.0).replace('.', ',')} MB).</p>
${notes?.let { "<p>${esc(it)}</p>" } ?: ""}
<p>Este servidor substituto não guarda o arquivo do app. <a href="/api/app/android">Ver os dados da versão</a></p>""")
}
