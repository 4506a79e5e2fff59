-- Test tables of the connectors' tests on PostgreSQL (loaded by bin/test into almero_test, as the user almero).
drop schema if exists shop cascade;
create schema shop;
create table shop.customer (
  id integer primary key,
  name varchar(40) not null,
  created timestamp
);
comment on table shop.customer is 'Customers of the shop';
comment on column shop.customer.name is 'Full name';
create table shop.order_line (
  order_no integer,
  line_no integer,
  customer_id integer not null references shop.customer (id),
  amount numeric(10, 2),
  primary key (order_no, line_no)
);
create view shop.customer_total as
  select c.name, sum(l.amount) as total from shop.customer c join shop.order_line l on l.customer_id = c.id group by c.name;
comment on view shop.customer_total is 'Total per customer';
insert into shop.customer values (1, 'Ada', '2024-01-02 03:04:05'), (2, 'Bob', null), (3, 'Cy', '2024-05-06 07:08:09');
insert into shop.order_line values (10, 1, 1, 12.50), (10, 2, 1, 3.25), (11, 1, 2, 99.99);
analyze shop.customer;
analyze shop.order_line;
