-- Supabase schema for the app's cloud forum, chat, profiles, admins, feedback and reports.
-- Run in the SQL editor of a new project; then put the project URL and anon key into the app
-- (鸟蛋 → 云端（Supabase）). Auth: e-mail/password with "Confirm email" off, so sign-up signs in at once.

create table if not exists public.posts (
  id uuid primary key default gen_random_uuid(),
  title text not null default '',
  body text not null default '',
  author text not null default '',
  author_uid text,
  region text not null default '',
  created_at timestamptz not null default now(),
  likes integer not null default 0,
  featured boolean not null default false
);

create table if not exists public.comments (
  id uuid primary key default gen_random_uuid(),
  post_id uuid not null references public.posts(id) on delete cascade,
  author text not null default '',
  body text not null default '',
  author_uid text,
  created_at timestamptz not null default now()
);

create table if not exists public.likes (
  post_id uuid not null references public.posts(id) on delete cascade,
  uid uuid not null,
  created_at timestamptz not null default now(),
  primary key (post_id, uid)
);

create table if not exists public.messages (
  id uuid primary key default gen_random_uuid(),
  room text not null,
  author text not null default '',
  text text not null default '',
  media text not null default '',
  author_uid text,
  created_at timestamptz not null default now()
);
create index if not exists messages_room_created on public.messages (room, created_at);

create table if not exists public.profiles (
  uid uuid primary key,
  nickname text unique,
  created_at timestamptz not null default now()
);

create table if not exists public.admins (
  uid uuid primary key
);

create table if not exists public.feedback (
  id uuid primary key default gen_random_uuid(),
  uid text,
  text text not null,
  created_at timestamptz not null default now()
);

create table if not exists public.reports (
  id uuid primary key default gen_random_uuid(),
  post_id text not null,
  reporter_uid text,
  reason text not null default '',
  created_at timestamptz not null default now()
);

-- Likes the caller's like on p_post if absent, else removes it, and keeps posts.likes in step.
-- Returns the post's new count.
create or replace function public.toggle_like(p_post uuid)
returns integer
language plpgsql
security definer
set search_path = public
as $$
declare
  me uuid := auth.uid();
  n integer;
begin
  if me is null then
    raise exception 'not signed in';
  end if;
  delete from likes where post_id = p_post and uid = me;
  if found then
    update posts set likes = greatest(likes - 1, 0) where id = p_post returning likes into n;
  else
    insert into likes (post_id, uid) values (p_post, me);
    update posts set likes = likes + 1 where id = p_post returning likes into n;
  end if;
  return n;
end;
$$;
grant execute on function public.toggle_like(uuid) to anon, authenticated;

-- Public bucket for forum and chat images (uploads with the anon key, public reads).
insert into storage.buckets (id, name, public) values ('media', 'media', true) on conflict (id) do nothing;
drop policy if exists "media writes" on storage.objects;
create policy "media writes" on storage.objects for all to anon, authenticated
  using (bucket_id = 'media') with check (bucket_id = 'media');
