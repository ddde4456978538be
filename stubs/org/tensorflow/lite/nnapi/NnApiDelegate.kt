/*
 * Stand-in for TensorFlow Lite's NnApiDelegate, whose library runs only on Android's native
 * libraries. The app names it and calls none of its members.
 */
package org.tensorflow.lite.nnapi

class NnApiDelegate
