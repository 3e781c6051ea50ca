/*
 * Runs ML Kit's Latin text recognizer on a page bitmap and turns its output into this package's
 * Line values, one per recognised line that has a bounding box. The recognizer's callback-based
 * task is bridged into a suspending call, then blocks and their lines are flattened in ML Kit's
 * order.
 */
package io.github.lanleno.reader.text

import android.graphics.Bitmap

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Latin OCR via ML Kit, wrapped as a suspending call.
 */
class MlKitOcr : Ocr {

    /**
     * Created on the first call to lines and reused for every later page.
     */
    private val recognizer by lazy {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    override suspend fun lines(page: Bitmap): List<Line> {
        // Suspends until the task reports back; a failure is rethrown from this call.
        val text = suspendCancellableCoroutine<Text> { cont ->
            recognizer.process(InputImage.fromBitmap(page, 0))
                .addOnSuccessListener { cont.resume(it) }
                .addOnFailureListener { cont.resumeWithException(it) }
        }

        // Lines without a bounding box are skipped.
        val out = mutableListOf<Line>()
        for (block in text.textBlocks) {
            for (ml in block.lines) {
                val box = ml.boundingBox ?: continue
                // OCR yields no styling, so each line becomes one plain span.
                out.add(
                    Line(
                        listOf(Span(ml.text, bold = false, italic = false)),
                        box.left.toFloat(),
                        box.right.toFloat(),
                        box.bottom.toFloat(),
                        box.height().toFloat(),
                    ),
                )
            }
        }
        return out
    }
}
