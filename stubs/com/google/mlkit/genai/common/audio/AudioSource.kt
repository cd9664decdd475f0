// Stand-in for ML Kit GenAI's audio source (com.google.mlkit:genai-common, not served): where the
// speech recognition stand-in would read its audio from.
package com.google.mlkit.genai.common.audio

import android.os.ParcelFileDescriptor

class AudioSource private constructor(val descriptor: ParcelFileDescriptor) {
    companion object {
        @JvmStatic
        fun fromPfd(descriptor: ParcelFileDescriptor): AudioSource = AudioSource(descriptor)
    }
}
