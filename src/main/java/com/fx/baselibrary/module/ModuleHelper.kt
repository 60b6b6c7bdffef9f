package com.fx.baselibrary.module

import okhttp3.Interceptor

/** What an [com.fx.baselibrary.ApiManager] is built for: its server and an interceptor keyed by a URL pattern (regex). */
open class ModuleHelper(val host: String, val interceptor: Pair<String, Interceptor>)
