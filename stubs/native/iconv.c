/* Stand-in for libiconv, loaded by ZBarBarcodeScannerWorker's System.loadLibrary("iconv"): an empty library,
 * since glibc already holds iconv. The one symbol only keeps the shared object from being empty. */
int iconv_standin_present = 1;
