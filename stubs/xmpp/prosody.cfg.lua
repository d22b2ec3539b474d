-- Stand-in for the app's XMPP server xmpp-server.example: Debian prosody 0.12 config (loopback, no TLS).
-- Started by stubs/run as `prosody -F --config <this file>` with STUBS_DIR = the temp data dir.
local data_dir = ENV_STUBS_DIR or "/tmp/cyvevik-stubs"

data_path = data_dir.."/prosody"
pidfile = data_dir.."/prosody.pid"
certificates = data_dir.."/certs" -- empty: no TLS
log = { info = data_dir.."/prosody.log" }
plugin_paths = { prosody.paths.config } -- the Lua modules next to this file
run_as_root = true

interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = {}
legacy_ssl_ports = {}

c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
storage = "internal"

modules_enabled = {
	"roster", "saslauth", "disco", "vcard", "offline", "ping", "posix";
	"smacks", "smacks_tolerant"; -- XEP-0198, lenient towards the client's <a/>
	"smack3_muc"; -- MUC status 201 last, for Smack 3.2.1 (mod_smack3_muc.lua)
	"cyvevik"; -- the app's own IQs (mod_cyvevik.lua)
}
modules_disabled = { "s2s", "s2s_auth_certs" }

VirtualHost "xmpp-server.example"

Component "muc.xmpp-server.example" "muc"
	modules_enabled = { "smack3_muc" } -- adds muc#roomconfig_allowinvites to the room config form
	muc_room_default_allow_member_invites = true
