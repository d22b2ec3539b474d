-- Stand-in for the app's account server logic (CONTRACT.md): answers the pre-login jabber:iq:register
-- requests (sign-up, already-have-PIN, forgot-PIN) and the logged-in urn:xmpp:pins:1 queries.
local st = require "util.stanza";
local usermanager = require "core.usermanager";
local random = require "util.random";

local host = module.host;
local accounts = module:open_store("cyvevik_accounts"); -- user -> { pin, countryCode, phoneNumber }
local pins = module:open_store("cyvevik_pins"); -- pin -> { user }
local contacts = module:open_store("cyvevik_contacts"); -- user -> { [number] = true }
local vcards = module:open_store("vcard"); -- mod_vcard's store, serialized <vCard/> per user

local xmlns_register, xmlns_pins = "jabber:iq:register", "urn:xmpp:pins:1";
local pin_chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

local function random_below(n)
	local b1, b2, b3 = random.bytes(3):byte(1, 3);
	return (b1 * 65536 + b2 * 256 + b3) % n;
end

local function new_token()
	return tostring(1000 + random_below(9000));
end

local function new_pin()
	local pin;
	repeat
		pin = "";
		for _ = 1, 6 do
			local k = random_below(#pin_chars) + 1;
			pin = pin..pin_chars:sub(k, k);
		end
	until not pins:get(pin);
	return pin;
end

local function digits(s)
	return (tostring(s or ""):gsub("%D", ""));
end

-- fields: list of { name, text }; entries without text are left out
local function reply(stanza, xmlns, fields)
	local r = st.reply(stanza):tag("query", { xmlns = xmlns });
	for _, field in ipairs(fields) do
		if field[2] then r:text_tag(field[1], field[2]); end
	end
	return r;
end

local function load_vcard(user)
	local data = vcards:get(user);
	return data and st.deserialize(data);
end

local function vcard_email(vcard)
	for email in vcard:childtags("EMAIL") do
		local userid = email:get_child_text("USERID");
		if userid then return userid; end
	end
end

-- 1. sign-up: new or existing account, new token as password, the account's pin
local function sign_up(query)
	local user = query:get_child_text("username") or "";
	if not user:match("^%d+$") then
		return { { "error", "Invalid number" } };
	end
	local token = new_token();
	local ok, err;
	if usermanager.user_exists(user, host) then
		ok, err = usermanager.set_password(user, token, host);
	else
		ok, err = usermanager.create_user(user, token, host);
	end
	if not ok then
		module:log("error", "Could not set up account %s: %s", user, tostring(err));
		return { { "error", "Could not create the account" } };
	end
	local account = accounts:get(user) or {};
	if not account.pin then
		account.pin = new_pin();
		pins:set(account.pin, { user = user });
	end
	account.countryCode = query:get_child_text("countryCode") or account.countryCode;
	account.phoneNumber = query:get_child_text("phoneNumber") or account.phoneNumber;
	accounts:set(user, account);
	return { { "token", token }, { "pin", account.pin } };
end

-- 2. already have a PIN: pin + vCard email identify the account
local function have_pin(query)
	local pin = (query:get_child_text("myPin") or ""):upper();
	local email = (query:get_child_text("email") or ""):lower();
	local entry = pin ~= "" and pins:get(pin);
	local user = entry and entry.user;
	local vcard = user and load_vcard(user);
	if not vcard or email == "" or (vcard_email(vcard) or ""):lower() ~= email then
		return { { "error", "No account matches this PIN and email" } };
	end
	local token = new_token();
	usermanager.set_password(user, token, host);
	local account = accounts:get(user) or {};
	return {
		{ "token", token }, { "userID", user },
		{ "countryCode", account.countryCode or vcard:get_child_text("countryCode") },
		{ "phoneNumber", account.phoneNumber or vcard:get_child_text("number") },
		{ "name", vcard:get_child_text("NICKNAME") }, { "email", vcard_email(vcard) },
		{ "photo", vcard:get_child_text("avatar") }, { "statusPost", vcard:get_child_text("statusPost") },
		{ "pin", pin },
	};
end

-- 3. forgot PIN: the log stands in for the SMS
local function forgot_pin(query)
	local user = digits(query:get_child_text("countryCode"))..digits(query:get_child_text("phoneNumber"));
	local account = user ~= "" and usermanager.user_exists(user, host) and accounts:get(user);
	if not account then
		return { { "error", "No account for this number" } };
	end
	module:log("info", "PIN reminder for %s: %s", user, account.pin);
	return { { "status", "sent" } };
end

-- Pre-auth IQs come from c2s_unauthed sessions, routed as "stanza/iq/<xmlns>:<name>" (as mod_register_ibr)
module:hook("stanza/iq/"..xmlns_register..":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	local fields;
	if query:get_child("username") then
		fields = sign_up(query);
	elseif query:get_child("myPin") then
		fields = have_pin(query);
	elseif query:get_child("phoneNumber") then
		fields = forgot_pin(query);
	else
		fields = { { "error", "Unknown request" } };
	end
	origin.send(reply(stanza, xmlns_register, fields));
	return true;
end);

local function pin_match(query)
	local pin = (query:get_child_text("pin") or ""):upper();
	local entry = pin ~= "" and pins:get(pin);
	if not entry then
		return { { "error", "Unknown PIN" } };
	end
	return { { "username", entry.user } };
end

-- stores the caller's numbers, answers the registered ids ending with one of them
local function update_contacts(user, query)
	local numbers = contacts:get(user) or {};
	local list = query:get_child("contacts");
	for tag in (list or st.stanza("contacts")):childtags() do
		local number = digits(tag:get_text());
		if number ~= "" then
			if tag.name == "added" then
				numbers[number] = true;
			elseif tag.name == "deleted" then
				numbers[number] = nil;
			end
		end
	end
	contacts:set(user, numbers);
	local friends = {};
	for id in usermanager.users(host) do
		for number in pairs(numbers) do
			if id:sub(-#number) == number then
				table.insert(friends, id);
				break;
			end
		end
	end
	table.sort(friends);
	return { { "friends", table.concat(friends, ",") } };
end

-- Logged-in IQs without 'to' reach mod_iq as "iq/self/<xmlns>:<name>"
module:hook("iq/self/"..xmlns_pins..":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	local action = query:get_child("action");
	local opcode = action and action.attr.opcode;
	local fields;
	if opcode == "pin_match" then
		fields = pin_match(query);
	elseif opcode == "update_contacts" then
		fields = update_contacts(origin.username, query);
	else
		fields = { { "error", "unknown opcode" } };
	end
	origin.send(reply(stanza, xmlns_pins, fields));
	return true;
end);
