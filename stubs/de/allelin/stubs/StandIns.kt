// Stand-in launcher: runs the PC server, the WoleGateway and the UDP announcement together on
// 127.0.0.1, in place of the real PC, until the process is killed.
package de.allelin.stubs

/**
 * Port from args[0] or -Dstandin.port (default 8765); WoleGateway on 8766 with the token from
 * -Dstandin.woleToken (default "wole-secret").
 */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("standin.port")?.toIntOrNull() ?: 8765
    val woleToken = System.getProperty("standin.woleToken") ?: "wole-secret"
    val pc = PcServerStandIn(port).start()
    val wole = WoleGatewayStandIn(woleToken, 8766).start()
    val udp = UdpAnnouncer("Stand-in PC", pc.port).start()
    Runtime.getRuntime().addShutdownHook(Thread {
        udp.stop()
        wole.stop()
        pc.stop()
    })
    println("WS URL: ws://127.0.0.1:${pc.port}/ws")
    println("WOLE: http://127.0.0.1:${wole.port}/wake  token=$woleToken")
    // The servers run on their own threads; the main thread only keeps the process alive.
    Thread.currentThread().join()
}
