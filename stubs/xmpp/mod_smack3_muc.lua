-- Stand-in helper for the app's XMPP server, MUC details for Smack 3.2.1 clients. On the VirtualHost: Smack
-- keeps only the last <status/>, so room-created 201 is moved last (MultiUserChat.create checks it).
-- On the MUC component: the room config form offers muc#roomconfig_allowinvites (the app sets it).
local st = require "util.stanza";

if module:get_host_type() == "component" then
	module:hook("muc-config-form", function(event)
		table.insert(event.form, {
			name = "muc#roomconfig_allowinvites";
			type = "boolean";
			label = "Allow members to invite new members";
			value = event.room:get_allow_member_invites();
		});
	end);
	module:hook("muc-config-submitted/muc#roomconfig_allowinvites", function(event)
		event.room:set_allow_member_invites(event.value);
	end);
	return;
end

module:hook("presence/full", function(event)
	local x = event.stanza:get_child("x", "http://jabber.org/protocol/muc#user");
	if not x then return; end
	local created = false;
	x:maptags(function(tag)
		if tag.name == "status" and tag.attr.code == "201" then
			created = true;
			return nil;
		end
		return tag;
	end);
	if created then
		x:add_direct_child(st.stanza("status", { code = "201" }));
	end
end, 100);
