/*
 * Stand-in for the Flutter embedding's FlutterInjector and FlutterLoader, which no registry here
 * serves: the loader maps a Dart asset path to the key it is packaged under among the app's assets.
 */
package io.flutter

class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private val instance = FlutterInjector()

        @JvmStatic
        fun instance(): FlutterInjector = instance
    }
}

class FlutterLoader {
    fun getLookupKeyForAsset(asset: String): String = "flutter_assets/$asset"
}
