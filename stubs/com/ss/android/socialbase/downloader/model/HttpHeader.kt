// Stand-in for the download engine (com.ss.android.socialbase.downloader), which can't be had.
package com.ss.android.socialbase.downloader.model

class HttpHeader(val name: String, val value: String?)
