package r3.net.tcp
