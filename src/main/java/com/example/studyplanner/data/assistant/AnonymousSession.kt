/*
 * Keeps one anonymous device token behind injected read, write and register functions, and sends
 * requests with it, replacing the token once when the server answers 401.
 */
package com.example.studyplanner.data.assistant

class AnonymousSession(
    private val readToken: () -> String?,
    private val writeToken: (String) -> Unit,
    private val register: (usedToken: String?) -> String,
) {
    private fun acquire(usedToken: String?): String = synchronized(lock) {
        val current = readToken()
        // 没有令牌，或当前令牌正是刚刚失败的那个时，才注册新令牌
        if (current != null && (usedToken == null || current != usedToken)) {
            current
        } else {
            val replacement = register(usedToken)
            // A replacement must be 40 to 128 letters, digits, underscores or hyphens; anything
            // else throws IllegalArgumentException and is never stored.
            require(replacement.matches(Regex("[A-Za-z0-9_-]{40,128}"))) {
                "无法连接智能辅助服务，请稍后重试"
            }
            writeToken(replacement)
            replacement
        }
    }

    fun request(send: (token: String) -> AssistantHttpResponse): AssistantHttpResponse {
        val token = acquire(null)
        val response = send(token)
        if (response.status != 401) return response
        // 401 时换取新令牌后重发一次
        return send(acquire(token))
    }

    private companion object {
        // 所有实例共用同一把锁，令牌的读取与注册不会并发进行
        val lock = Any()
    }
}
