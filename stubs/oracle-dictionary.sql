-- Stand-in for the Oracle server the tool works on: makes an empty H2 database (Oracle mode) look
-- like it to the tool, with only the dictionary views, tables, sequence and functions its SQL names.
-- The functions are aliases of standin.ServerFunctions, which must be on the H2 server's classpath.

create view user_tables as
  select table_name from information_schema.tables
  where table_schema = current_schema and table_type = 'BASE TABLE';

create view user_tab_columns as
  select table_name, column_name from information_schema.columns
  where table_schema = current_schema;

create view user_tab_cols as
  select table_name, column_name,
         case when is_generated = 'ALWAYS' then 'YES' else 'NO' end as virtual_column
  from information_schema.columns
  where table_schema = current_schema;

-- the stand-in holds no partitioned tables
create table user_tab_partitions (table_name varchar2(128), partition_name varchar2(128), num_rows number);

create table product_component_version (product varchar2(255), version varchar2(255));
insert into product_component_version values ('Oracle Database 19c Enterprise Edition', '19.0.0.0.0');

create sequence obj_ids start with 100000;

create table dd_objects_t (obj_id0 number(38) primary key, name varchar2(255), virtual_flag number(38) default 0);
create table dd_types_t (obj_id0 number(38) primary key, name varchar2(255), descr varchar2(255), status number(38));
create table dd_objects_fields_t (obj_id0 number(38), rec_id number(38), parent_element_id number(38),
  sm_item_name varchar2(255), field_type number(38));

create alias substrb for "standin.ServerFunctions.substrb";

create schema pin_virtual_columns;
create alias pin_virtual_columns.get_object_name for "standin.ServerFunctions.getObjectName";
create alias pin_virtual_columns.object_is_null_or_is_in_dd for "standin.ServerFunctions.objectIsNullOrIsInDd";

create schema dbms_output;
create alias dbms_output.enable for "standin.ServerFunctions.enable";
create alias dbms_output.get_line for "standin.ServerFunctions.getLine";

commit;
