-- Seed of a new database (run once by the persistence stand-in, one statement per line).
-- Users and their plain passwords: super user "superuser"/"superuser" (no mandant, log in with the
-- mandant choice smClient-su), administrator "admin"/"admin" of the mandant T1-1, user of the test platform
-- "tester"/"tester" of T1-1 (its packs go to the participant T1-2).
-- The *.location values are paths relative to the working directory (the data folder ./data).
insert into Role (name, description) values ('Admin', 'Administrator');
insert into Role (name, description) values ('SuperUser', 'Super user');
insert into Role (name, description) values ('ActiveUser', 'Active user');
insert into Role (name, description) values ('PassiveUser', 'Passive user');
insert into Domain (name) values ('smclient');
insert into Domain (name) values ('ech0058v4');
insert into Domain (name) values ('monitor');
insert into Domain (name) values ('elm');
insert into Domain (name) values ('eschkg');
insert into smMandant (sedexId, name, active) values ('T1-1', 'Test mandant', true);
insert into smMandant (sedexId, name, active) values ('testbed', 'Testbed', false);
insert into smUser (username, firstname, lastname, password, defaultLanguage, ahviv, mandant_sedexId) values ('superuser', 'Super', 'User', 'cdfb7b5305f898142e87cdaa9bd5684e:4967a39a40f2d58fe99c54a0b04bd0e8ddbd19d02ac4e547a1e70a4846abe985', 'de', false, null);
insert into smUser (username, firstname, lastname, password, defaultLanguage, ahviv, mandant_sedexId) values ('admin', 'Admin', 'T1-1', '495bf66f5c6d64f28321ff76bd7a539c:55d52f9e094f45d71080102e4912727b0045344c3347d30f7670cfddd83ac2b8', 'de', false, 'T1-1');
insert into smUser_Role (smUser_id, role_id) select u.id, r.id from smUser u, Role r where u.username = 'superuser' and r.name = 'SuperUser';
insert into smUser_Role (smUser_id, role_id) select u.id, r.id from smUser u, Role r where u.username = 'admin' and r.name = 'Admin';
insert into smUser (username, firstname, lastname, password, defaultLanguage, ahviv, mandant_sedexId, logicSedexId) values ('tester', 'Test', 'Platform', 'e85ac8c43b670d14544353717f452981:e88b667ade0b23b5e242a3d5f40f1d5283bb6a171f48c6aafaeaa315d7ac9b2e', 'de', false, 'T1-1', 'T1-2');
insert into smUser_Role (smUser_id, role_id) select u.id, r.id from smUser u, Role r where u.username = 'tester' and r.name = 'ActiveUser';
insert into Property (keycol, valuecol, mandant_sedexId, domain_id) values ('config.location', 'data/T1-1/config/config.properties', 'T1-1', (select id from Domain where name = 'smclient'));
insert into Property (keycol, valuecol, mandant_sedexId, domain_id) values ('formservice.location', 'data/T1-1/config/formservice.properties', 'T1-1', (select id from Domain where name = 'smclient'));
insert into Property (keycol, valuecol, mandant_sedexId, domain_id) values ('message-handler.location', 'data/T1-1/config/message-handler.properties', 'T1-1', (select id from Domain where name = 'smclient'));
insert into Property (keycol, valuecol, mandant_sedexId, domain_id) values ('repository.location', 'data/T1-1/config/repository.properties', 'T1-1', (select id from Domain where name = 'smclient'));
insert into Property (keycol, valuecol, mandant_sedexId, domain_id) values ('rules.location', 'data/T1-1/config/rules.xml', 'T1-1', (select id from Domain where name = 'smclient'));
insert into Property (keycol, valuecol, mandant_sedexId, domain_id) values ('message-process.location', 'data/T1-1/config/message-process.xml', 'T1-1', (select id from Domain where name = 'smclient'));
insert into Property (keycol, valuecol, mandant_sedexId, domain_id) values ('global-config.location', 'data/global-config.properties', 'T1-1', (select id from Domain where name = 'smclient'));
insert into Property (keycol, valuecol, mandant_sedexId, domain_id) values ('keep.deleted.time', '30', 'T1-1', (select id from Domain where name = 'smclient'));
insert into Property (keycol, valuecol, mandant_sedexId, domain_id) values ('timeout.time', '30', 'T1-1', (select id from Domain where name = 'smclient'));
insert into Property (keycol, valuecol, mandant_sedexId, domain_id) values ('update.set', 'notset', 'T1-1', (select id from Domain where name = 'smclient'));
insert into Property (keycol, valuecol, mandant_sedexId, domain_id) values ('message-handler.location', 'data/T1-1/config/message-handler-ech0058v4.properties', 'T1-1', (select id from Domain where name = 'ech0058v4'));
insert into Property (keycol, valuecol, mandant_sedexId, domain_id) values ('message-handler.location', 'data/T1-1/config/message-handler-monitor.properties', 'T1-1', (select id from Domain where name = 'monitor'));
insert into Property (keycol, valuecol, mandant_sedexId, domain_id) values ('message-handler.location', 'data/T1-1/config/message-handler-elm.properties', 'T1-1', (select id from Domain where name = 'elm'));
insert into Property (keycol, valuecol, mandant_sedexId, domain_id) values ('message-handler.location', 'data/T1-1/config/message-handler-eschkg.properties', 'T1-1', (select id from Domain where name = 'eschkg'));
insert into Property (keycol, valuecol, mandant_sedexId, domain_id) values ('config.location', 'data/T1-1/config/config.properties', 'testbed', (select id from Domain where name = 'smclient'));
insert into Property (keycol, valuecol, mandant_sedexId, domain_id) values ('message-handler.location', 'data/testbed/config/message-handler.properties', 'testbed', (select id from Domain where name = 'smclient'));
insert into Property (keycol, valuecol, mandant_sedexId, domain_id) values ('repository.location', 'data/T1-1/config/repository.properties', 'testbed', (select id from Domain where name = 'smclient'));
insert into Property (keycol, valuecol, mandant_sedexId, domain_id) values ('rules.location', 'data/T1-1/config/rules.xml', 'testbed', (select id from Domain where name = 'smclient'));
insert into Property (keycol, valuecol, mandant_sedexId, domain_id) values ('message-process.location', 'data/T1-1/config/message-process.xml', 'testbed', (select id from Domain where name = 'smclient'));
