/*
 * Checks setup from a picture of a QR code. qrPicture renders a connection code or a blank square
 * into a PNG, and the tests feed it through the gallery or camera flow of AppTestBase's screen.
 * The app must then decode the code and load the profile, or refuse a picture with no code.
 */
package ru.garvatix.app

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.garvatix.app.data.sync.QrCodeDecoder

/** Setup by a picture of the connection code's QR code, decoded with zxing. */
class QrTest : AppTestBase(null) {
    /**
     * The file is kept in the cache dir and handed to pickPicture; null text gives a blank
     * picture.
     */
    private fun picture(name: String, text: String?) = File(context.cacheDir, name).also { qrPicture(it, text) }

    private fun pickFromGallery(file: File) {
        tap("Загрузить QR из галереи")
        pickPicture(compose.activity, file)
    }

    @Test fun aQrPictureFromTheGalleryCompletesSetup() {
        pickFromGallery(picture("code.png", api.codes.getValue("2006")))
        waitForText("Код из QR загружен")
        compose.onNodeWithText("Профиль загружен").assertExists()
        tap("Сохранить настройки")
        waitForText("Дежурная бригада электриков")
    }

    @Test fun theCameraPictureIsDecodedAfterTheScreenIsRecreated() {
        // CAMERA is granted up front so the camera button does not stop at a permission request.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        tap("Сканировать QR камерой")
        compose.activityRule.scenario.recreate() // say the phone turns while the camera app is open
        // The picture is delivered to the recreated activity, so the pending camera request must
        // survive recreation for the code to be read.
        pickPicture(compose.activity, picture("camera.png", api.codes.getValue("2006")))
        waitForText("Код из QR загружен")
    }

    @Test fun aPictureWithoutAQrCodeIsRefused() {
        val blank = picture("blank.png", null)
        // The decoder returns null rather than throwing for a picture without a code, and the
        // screen then shows its refusal text.
        assertNull(QrCodeDecoder.decodeConnectionCode(context, Uri.fromFile(blank)))
        pickFromGallery(blank)
        waitForText("Не удалось распознать QR-код")
    }
}

/** Writes a PNG picture of text's QR code, or a blank one for null. */
fun qrPicture(file: File, text: String?) {
    // QRCodeWriter scales the code and its quiet margin to size×size, so the matrix maps onto the
    // bitmap one pixel per cell.
    val size = 400
    val matrix = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, size, size) }
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    for (x in 0 until size) for (y in 0 until size) {
        // When the matrix is null, every pixel is white.
        bitmap.setPixel(x, y, if (matrix?.get(x, y) == true) Color.BLACK else Color.WHITE)
    }
    // absoluteFile is used first because a relative File can have a null parentFile.
    file.absoluteFile.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
