// Stand-in for ML Kit's BarcodeScanning (com.google.mlkit:barcode-scanning), whose detector needs
// Play services' native runtime: its clients decode with ZXing (com.google.zxing:core).
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return new BarcodeScanner(new BarcodeScannerOptions.Builder().build());
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
