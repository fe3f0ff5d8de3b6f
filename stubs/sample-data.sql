-- Sample data for the stand-in database (after oracle-dictionary.sql): /event with its table
-- EVENT_T (roots POID and SESSION_OBJ), its subclass /event/billing with EVENT_BILLING_T (root
-- ACCOUNT_OBJ), and the unrelated class /account. One row's session type, /session/web, is in
-- neither dictionary table.

insert into dd_objects_t (obj_id0, name, virtual_flag) values (1, '/event', 0);
insert into dd_objects_t (obj_id0, name, virtual_flag) values (2, '/event/billing', 0);
insert into dd_objects_t (obj_id0, name, virtual_flag) values (3, '/account', 0);
insert into dd_types_t (obj_id0, name, descr, status) values (10, '/session', 'session', 1);

-- field_type 11 names the table whose root is POID; a field_type 7 field adds a root, its
-- sm_item_name less the first character, to the table of its parent element
insert into dd_objects_fields_t values (1, 1, null, 'EVENT_T', 11);
insert into dd_objects_fields_t values (1, 2, 1, 'PSESSION_OBJ', 7);
insert into dd_objects_fields_t values (2, 3, null, 'EVENT_BILLING_T', 10);
insert into dd_objects_fields_t values (2, 4, 3, 'PACCOUNT_OBJ', 7);

create table event_t (
  poid_db number(38), poid_id0 number(38), poid_type varchar2(255), poid_rev number(38),
  session_obj_db number(38), session_obj_id0 number(38), session_obj_type varchar2(255), session_obj_rev number(38));
insert into event_t values (1, 1001, '/event', 0, 1, 501, '/session', 0);
insert into event_t values (1, 1002, '/event/billing', 0, 1, 502, '/session/web', 0);
insert into event_t values (1, 1003, '/event', 0, null, null, null, null);

create table event_billing_t (
  account_obj_db number(38), account_obj_id0 number(38), account_obj_type varchar2(255), account_obj_rev number(38));
insert into event_billing_t values (1, 2001, '/account', 0);

commit;
