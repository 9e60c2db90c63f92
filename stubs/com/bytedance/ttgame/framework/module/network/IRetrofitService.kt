// Stand-in for the GSDK host's network service, which can't be had: an API of the given type on a base URL.
package com.bytedance.ttgame.framework.module.network

interface IRetrofitService {
    fun createNewRetrofit(baseUrl: String): IRetrofit

    interface IRetrofit {
        fun <T> create(service: Class<T>): T
    }
}
