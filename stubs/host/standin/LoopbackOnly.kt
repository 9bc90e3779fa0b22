// Guard for the start and the tests (not app code): this machine reaches no network but its own,
// so any connection or datagram to an address outside loopback is refused here before it leaves,
// whatever a preference left at its default (such as 255.255.255.255 for discovery) says.
package standin

import java.net.InetAddress
import java.security.Permission

object LoopbackOnly {
    fun install() {
        if (System.getSecurityManager() is Guard) return
        System.setSecurityManager(Guard())
    }

    private class Guard : SecurityManager() {
        /**
         * Empty: grants every permission, unlike SecurityManager, which asks AccessController.
         */
        override fun checkPermission(perm: Permission) {}
        override fun checkPermission(perm: Permission, context: Any?) {}
        override fun checkConnect(host: String, port: Int) = check(host, port)
        override fun checkConnect(host: String, port: Int, context: Any?) = check(host, port)

        private fun check(host: String, port: Int) {
            val literal = host.removePrefix("[").removeSuffix("]")
            if (port < 0 || !literal.matches(Regex("[0-9.]+|[0-9a-fA-F:]+"))) return
            if (!InetAddress.getByName(literal).isLoopbackAddress) {
                throw SecurityException("refused: $host is outside loopback")
            }
        }
    }
}
