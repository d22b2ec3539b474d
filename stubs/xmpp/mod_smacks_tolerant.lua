-- Stand-in helper for the app's XMPP server: keeps mod_smacks from closing the stream when the client
-- (Smack 3.2.1 + SM3Helper) sends <a/> with an empty or out-of-range h, or <a/>/<r/> before SM is enabled.
module:depends("smacks");

local function tolerant_a(event)
	local session, stanza = event.origin, event.stanza;
	local queue = session.smacks and session.outgoing_stanza_queue;
	local h = tonumber(stanza.attr.h);
	if not queue or not h or h < queue:count_acked() then
		session.log("debug", "Ignoring <a h='%s'/>", tostring(stanza.attr.h));
		return true;
	end
	local sent = queue:count_acked() + queue:count_unacked();
	if h > sent then
		stanza.attr.h = string.format("%d", sent); -- acks everything sent so far
	end
	-- falls through to mod_smacks' own handler
end

local function tolerant_r(event)
	if not event.origin.smacks then return true; end
end

for _, xmlns in ipairs({ "urn:xmpp:sm:2", "urn:xmpp:sm:3" }) do
	module:hook("stanza/"..xmlns..":a", tolerant_a, 10);
	module:hook("stanza/"..xmlns..":r", tolerant_r, 10);
end
