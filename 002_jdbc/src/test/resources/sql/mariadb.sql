-- Test tables of the connectors' tests on MariaDB (loaded by bin/test into almero_test).
drop view if exists customer_total;
drop table if exists order_line;
drop table if exists customer;
create table customer (
  id int primary key,
  name varchar(40) not null comment 'Full name',
  created timestamp null
) comment 'Customers of the shop';
create table order_line (
  order_no int,
  line_no mediumint,
  customer_id int not null,
  amount decimal(10, 2),
  primary key (order_no, line_no),
  foreign key (customer_id) references customer (id)
);
create view customer_total as
  select c.name, sum(l.amount) as total from customer c join order_line l on l.customer_id = c.id group by c.name;
insert into customer values (1, 'Ada', '2024-01-02 03:04:05'), (2, 'Bob', null), (3, 'Cy', '2024-05-06 07:08:09');
insert into order_line values (10, 1, 1, 12.50), (10, 2, 1, 3.25), (11, 1, 2, 99.99);
