/*
 * The native part of TalvarenOCRTask: grey conversion and plate recognition (by Tesseract).
 * Bitmaps are read and written through their Java methods.
 */
#include <jni.h>
#include <ctype.h>
#include <stdlib.h>
#include <tesseract/capi.h>

/* The space is allowed so that Tesseract scores plates that have one; doOCR drops it from the text. */
#define PLATE_CHARACTERS "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 "

/* Calls getPixels or setPixels (by name) on the whole bitmap; returns the pixel array. */
static jintArray bitmapPixels(JNIEnv *env, jobject bitmap, const char *method, jintArray pixels,
		jint *width, jint *height) {
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	*width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	*height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	if (pixels == NULL) {
		pixels = (*env)->NewIntArray(env, *width * *height);
	}
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, method, "([IIIIIII)V"),
			pixels, 0, *width, 0, 0, *width, *height);
	return pixels;
}

/* Fills the ALPHA_8 bitmap gImage with the grey levels (luma) of the colour bitmap image. */
JNIEXPORT void JNICALL Java_com_talvaren_talvarenParkingEnforcer_TalvarenOCRTask_converttogray(
		JNIEnv *env, jobject task, jobject image, jobject gImage) {
	jint width, height;
	jintArray pixels = bitmapPixels(env, image, "getPixels", NULL, &width, &height);
	jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
	for (jint i = 0; i < width * height; i++) {
		unsigned int c = (unsigned int) px[i];
		unsigned int grey = (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
		/* An ALPHA_8 bitmap keeps the alpha channel only. */
		px[i] = (jint) (grey << 24);
	}
	(*env)->ReleaseIntArrayElements(env, pixels, px, 0);
	bitmapPixels(env, gImage, "setPixels", pixels, &width, &height);
}

/* Reads the plate in the grey bitmap: its letters and digits, upper case, or "" when none. */
JNIEXPORT jstring JNICALL Java_com_talvaren_talvarenParkingEnforcer_TalvarenOCRTask_doOCR(
		JNIEnv *env, jobject task, jobject gImage, jintArray confidence) {
	jint width, height;
	jintArray pixels = bitmapPixels(env, gImage, "getPixels", NULL, &width, &height);
	jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
	unsigned char *grey = malloc((size_t) width * height);
	for (jint i = 0; i < width * height; i++) {
		grey[i] = (unsigned char) (((unsigned int) px[i] >> 24) & 0xff);
	}
	(*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);

	char plate[64];
	size_t length = 0;
	jint conf = 0;
	TessBaseAPI *api = TessBaseAPICreate();
	if (TessBaseAPIInit3(api, NULL, "eng") == 0) {
		TessBaseAPISetPageSegMode(api, PSM_SINGLE_BLOCK);
		TessBaseAPISetVariable(api, "tessedit_char_whitelist", PLATE_CHARACTERS);
		TessBaseAPISetImage(api, grey, width, height, 1, width);
		char *text = TessBaseAPIGetUTF8Text(api);
		if (text != NULL) {
			for (char *c = text; *c != '\0' && length < sizeof(plate) - 1; c++) {
				if (isalnum((unsigned char) *c)) {
					plate[length++] = (char) toupper((unsigned char) *c);
				}
			}
			TessDeleteText(text);
		}
		if (length > 0) {
			conf = TessBaseAPIMeanTextConf(api);
		}
		TessBaseAPIEnd(api);
	}
	TessBaseAPIDelete(api);
	free(grey);
	plate[length] = '\0';

	conf = conf < 0 ? 0 : (conf > 100 ? 100 : conf);
	(*env)->SetIntArrayRegion(env, confidence, 0, 1, &conf);
	return (*env)->NewStringUTF(env, plate);
}
