/*
 * Stand-in for the product's native webcam enumeration library "webcamenum",
 * which cannot be had. Implemented with V4L2 (linux/videodev2.h) and built by
 * the project's Maven build as libwebcamenum.so.
 *
 * Java side: quarivia.webcamlister, instance method
 *     public native int getdevices(byte[] buffer);
 * Fills buffer with the capture device names, each followed by '\n', and
 * returns the number of bytes written (0 = no webcam found).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <linux/videodev2.h>

JNIEXPORT jint JNICALL
Java_quarivia_webcamlister_getdevices(JNIEnv *env, jobject self, jbyteArray buffer)
{
    (void)self;
    if (buffer == NULL) return 0;
    jsize cap = (*env)->GetArrayLength(env, buffer);
    char out[8192];
    if (cap > (jsize)sizeof(out)) cap = sizeof(out);
    int len = 0;

    for (int i = 0; i < 64; i++) {
        char path[32];
        snprintf(path, sizeof(path), "/dev/video%d", i);
        int fd = open(path, O_RDONLY | O_NONBLOCK);
        if (fd < 0) continue;
        struct v4l2_capability vc;
        memset(&vc, 0, sizeof(vc));
        int r = ioctl(fd, VIDIOC_QUERYCAP, &vc);
        close(fd);
        if (r < 0) continue;
        __u32 caps = (vc.capabilities & V4L2_CAP_DEVICE_CAPS) ? vc.device_caps : vc.capabilities;
        if (!(caps & V4L2_CAP_VIDEO_CAPTURE)) continue;

        /* card is a fixed-size field, not necessarily NUL-terminated */
        char name[sizeof(vc.card) + 1];
        memcpy(name, vc.card, sizeof(vc.card));
        name[sizeof(vc.card)] = 0;
        int n = 0;
        for (char *p = name; *p; p++)          /* keep the name on one line */
            if (*p != '\r' && *p != '\n') name[n++] = *p;
        name[n] = 0;
        if (n == 0) { strcpy(name, path + 5); n = (int)strlen(name); }

        if (len + n + 1 > cap) break;          /* only whole lines, never overflow */
        memcpy(out + len, name, n);
        len += n;
        out[len++] = '\n';
    }

    if (len > 0)
        (*env)->SetByteArrayRegion(env, buffer, 0, len, (const jbyte *)out);
    return len;
}
